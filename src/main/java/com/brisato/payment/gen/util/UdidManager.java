package com.brisato.payment.gen.util;

import android.content.Context;

import java.util.UUID;

/**
 * The open UDID of this device: a random id made once and kept in the preferences "openudid".
 */
public final class UdidManager {

	private static String openUdid;

	/**
	 * Reads the kept id, or makes and keeps a new one when there is none.
	 */
	public static void sync(Context context) {
		PrefsHelper prefs = new PrefsHelper(context, "openudid");
		String udid = prefs.getStringData("udid");
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			prefs.saveStringData("udid", udid);
		}
		openUdid = udid;
	}

	public static boolean isInitialized() {
		return openUdid != null;
	}

	public static String getOpenUDID() {
		return openUdid;
	}
}
