package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the channel code of the app from its manifest meta-data "channel_code".
 */
public final class ChannelCodeReader {

	/**
	 * @return the channel code, or null when the app names none
	 */
	public static String readChannelCode(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("channel_code");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
