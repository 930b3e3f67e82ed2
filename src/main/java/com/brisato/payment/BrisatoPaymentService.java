package com.brisato.payment;

import android.content.Context;

/**
 * The payment service that a game holds, as BrisatoPayment.getPaymentService() hands it out.
 */
public interface BrisatoPaymentService {

	public boolean registerService(String key, Context context, OnPaymentSeviceListener listener);

	public int startPaymentProcess(PaymentOrder paymentOrder, OnPaymentResultListener listener);

	public void setEnable(boolean enable);

	public void unregisterService();

	/**
	 * Told whether the payment service is ready after registration.
	 */
	public interface OnPaymentSeviceListener {
		public void onPaymentServiceReady(boolean ready);
	}
}
