/*
 * Extends the base payment service with everything else a game calls: more registerService forms,
 * login, registration and logout, order start, state checks and listing, balance queries, account
 * binding and display settings. Each call reports through the listener passed to it. A
 * PaymentEventListener given to setEventListener receives account and payment events as well.
 */
package com.brisato.payment;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * The whole payment API of the SDK, as BrisatoPaymentServiceImpl serves it.
 */
public interface PaymentApi extends BrisatoPaymentService {

	/**
	 * These overloads take fewer arguments than the key, context and listener form declared in
	 * BrisatoPaymentService.
	 */
	public boolean registerService(Context context);

	public boolean registerService(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener);

	public boolean registerService(String key, Context context);

	public void setPaymentServiceListener(BrisatoPaymentService.OnPaymentSeviceListener listener);

	public void setEventListener(PaymentEventListener listener);

	public int startPaymentProcess3D(PaymentOrder paymentOrder, OnPaymentResultListener listener);

	public void handleOtherPayResult(Intent data, PaymentOrder order);

	public void checkPaymentState(String orderId, OnPaymentResultListener listener);

	public void requestOrderList(OnOrderListListener listener);

	/**
	 * Gives its result as a return value, not through a listener, so the caller waits for the
	 * answer.
	 */
	public double queryBalance(String orderId, int channelId);

	/**
	 * The overloads add disAuto and then a requestCode to the same login call.
	 */
	public void startLogin(OnLoginProcessListener listener);

	public void startLogin(OnLoginProcessListener listener, boolean disAuto);

	public void startLogin(OnLoginProcessListener listener, boolean disAuto, int requestCode);

	public void swtichAccount(OnLoginProcessListener listener);

	public void startRegister(OnRegisterProcessListener listener);

	public void startRegister(OnRegisterProcessListener listener, int requestCode);

	public void logout(OnLoginProcessListener listener);

	public BrisatoAccount getCurrentAccount();

	public boolean isCurrentAccountLogin();

	public String getUserToken();

	public void bindAccount(BrisatoAccount account, String pwd);

	public void notifyPaymentEvent(String orderId, int groupId, int eventId);

	public void submitOrderExtras(String orderId, int externalTransId, int extCoins, Map extras);

	public int getServiceVersion();

	public int getSdkVersionCode();

	public boolean isDialogShowing();

	public boolean isServiceEnable();

	public boolean checkBrisatoInstall(Context context, boolean autoInstall);

	public void setVRMode(boolean vrMode);

	public void setPayVRMidSpan(float ratio);

	public void lockController(boolean lock);

	public void loadLibrary();

	/**
	 * Told of every account, order and payment event, whoever started it.
	 */
	public interface PaymentEventListener {
		public void onLoginRes(BrisatoAccount account, int resultCode);

		public void onRegRes(BrisatoAccount account, int resultCode);

		public void onAccountAuthRes(int state, BrisatoAccount account);

		public void onAccountUpdate(BrisatoAccount account);

		public void onPaymentActivityRes(int actionCode, String resultText, Map extras, PaymentOrder order);

		public void onPaymentStateUpdateNew(PaymentOrder order, int stateCode);

		public void onVerifyEmailRes(int state);
	}
}
