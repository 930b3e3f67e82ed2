package com.brisato.payment;

public interface OnPaymentResultListener {
	/**
	 * state: 100 paid, 101 failed, 104 unknown.
	 */
	public void onPaymentStateUpdate(String paymentKey, int state, PaymentOrder order);
}
