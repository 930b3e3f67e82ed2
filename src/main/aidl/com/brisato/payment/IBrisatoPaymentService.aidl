package com.brisato.payment;

import android.os.Bundle;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.IBrisatoPaymentListener;
import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentOrder;

/**
 * The service of the installed payment app.
 */
interface IBrisatoPaymentService {
	void registerListener(IBrisatoPaymentListener listener);
	void unregisterListener(IBrisatoPaymentListener listener);
	int payWithBundle(in PaymentClient client, in PaymentOrder order, in Bundle data);
	int payWithSdk(boolean withSdk, in PaymentClient client, in PaymentOrder order);
	int payWithWeb(in PaymentClient client, in PaymentOrder order, boolean withSdk);
	void checkPaymentState(in PaymentClient client, String orderId);
	void requestOrderList(in PaymentClient client);
	double queryBalance(String orderId, int channelId);
	void login(in PaymentClient client, String username, String pwd);
	void register(in PaymentClient client, String username, String pwd);
	void logout();
	void bindAccount(in Bundle account, String pwd);
	void notifyPaymentEvent(String orderId, int groupId, int eventId);
	void submitOrderExtras(in PaymentClient client, String orderId, int externalTransId, int extCoins, in Map extras);
	BrisatoAccount getCurrentAccount();
	Bundle getCurrentAccountBundle();
	boolean isCurrentAccountLogin();
	String getUserToken();
	int getSdkVersionCode();
	int getServiceVersion();
	int getClassVersion();
	boolean isDialogShowing();
}
