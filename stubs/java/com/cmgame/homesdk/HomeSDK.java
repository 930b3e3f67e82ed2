// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the game's callback and answers each purchase through it, unpaid unless a test's own call
 * sets another answer. The answer reaches the main thread after pay returns, as from a pay screen.
 */
public class HomeSDK {

	/**
	 * Pay answer; 1 is a failed purchase.
	 */
	private static int payResult = 1;

	private final HomeSDKCallback callback;

	private HomeSDK(HomeSDKCallback callback) {
		this.callback = callback;
	}

	public static HomeSDK getInstance(GameInfo gameInfo, HomeSDKCallback callback, Context context) {
		return new HomeSDK(callback);
	}

	/**
	 * Test call: the pay result of the next purchases (0 paid, 1 failed, 2 cancelled).
	 */
	public static void setPayResult(int result) {
		payResult = result;
	}

	public void initGameBilling(Activity activity) {
	}

	public void discoverCtrls(Context context) {
	}

	public void pay(PaymentInfo info, Context context) {
		final PayResultInfo result = new PayResultInfo(info.getCpparam(), payResult);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPayResult(result);
			}
		});
	}
}
