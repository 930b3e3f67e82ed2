// Stand-in for the channel 4 TV billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.egame.tvfee;

import android.app.Activity;
import android.content.Intent;

/**
 * Records the last purchase asked for and its answer, the Intent a pay screen gives back to the
 * game's Activity: unpaid (isPay false) unless a test's own call sets another answer.
 */
public class Fee {

	private static boolean paid;

	private static Intent lastResult;

	/**
	 * Test call: whether the next purchases are paid.
	 */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * The answer to the last purchase (extras isPay, transcode); null before any.
	 */
	public static Intent lastResult() {
		return lastResult;
	}

	public static void pay(Activity activity, String appId, String appKey, String productName,
			String productPrice, String channelId, String externalTranscode, String transcode) {
		lastResult = new Intent().putExtra("isPay", paid).putExtra("transcode", transcode);
	}
}
