/*
 * Callback that receives the orders listed for the paying game.
 */
package com.brisato.payment;

import java.util.List;

public interface OnOrderListListener {
	public void onReceiveOrderList(List<PaymentOrder> orders);
}
