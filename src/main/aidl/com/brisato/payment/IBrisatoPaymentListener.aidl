package com.brisato.payment;

import android.os.Bundle;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentOrder;

/**
 * The game's callback that the installed payment app calls.
 */
interface IBrisatoPaymentListener {
	void onPaymentActivityResult(int actionResult, String resultText, in PaymentOrder order, in Map extras);
	void onAccountBundleUpdate(in Bundle data);
	void onAccountAuthBundle(in Bundle data, int state);
	int getSdkVersion();
	String getPackageName();
	void onVerifyEmailRes(int state);
	PaymentClient getPaymentClient();
	boolean isEnable();
	void onOrderResult(in PaymentOrder order, int resultCode);
	void onAccountAuthRes(in BrisatoAccount account, int result);
	void onAccountUpdate(in BrisatoAccount account);
	void onPaymentStateUpdateNew(in PaymentOrder order, int stateCode);
	void onErrorCode(int errorCode);
	void onLoginBundle(in Bundle data, int resultCode);
	void onPaymentStateUpdate(String orderId, int stateCode);
	void onRegisterBundle(in Bundle data, int resultCode);
	void onLoginRes(in BrisatoAccount account, int resultCode);
	void onRegisterRes(in BrisatoAccount account, int resultCode);
	void onReceiveOrderList(in List<PaymentOrder> orderList);
	void onControllerState(int state);
	void onOrderStateUpdate(String orderId, int state);
}
