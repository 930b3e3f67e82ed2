// Stand-in for the channel 1 billing / sign-in SDK (a service that is not rebuilt), used to let the project's code run.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

/**
 * Answers unpaid and not signed in, unless a test's own call sets another answer.
 * Callbacks are delivered synchronously on the calling thread.
 */
public class MiCommplatform {

	private static final MiCommplatform instance = new MiCommplatform();

	/**
	 * Pay answer; -18006 is a failed purchase.
	 */
	private static int payResult = -18006;

	/**
	 * Login answer; null is not signed in.
	 */
	private static MiAccountInfo loginAccount;

	private MiAppInfo appInfo;

	private MiAccountInfo account;

	public static void Init(Context context, MiAppInfo appInfo) {
		instance.appInfo = appInfo;
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	/**
	 * Test call: the result code of the next purchases (0 paid, -18006/-18003 failed, -18004 cancelled).
	 */
	public static void setPayResult(int resultCode) {
		payResult = resultCode;
	}

	/**
	 * Test call: the account the next logins sign in to; null answers not signed in.
	 */
	public static void setLoginAccount(MiAccountInfo accountInfo) {
		loginAccount = accountInfo;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		account = loginAccount;
		listener.finishLoginProcess(account != null ? 0 : -102, account);
	}

	public void miLogout(OnLoginProcessListener listener) {
		// -104 logged out, -103 nobody was signed in
		int resultCode = account != null ? -104 : -103;
		account = null;
		listener.finishLoginProcess(resultCode, null);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(payResult);
	}
}
