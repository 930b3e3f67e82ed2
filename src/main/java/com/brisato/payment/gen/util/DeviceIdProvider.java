package com.brisato.payment.gen.util;

import android.content.Context;

/**
 * The device id used until the payment server has registered the device: its open UDID.
 */
public final class DeviceIdProvider {

	public static String getDeviceId(Context context) {
		UdidManager.sync(context);
		return UdidManager.getOpenUDID();
	}
}
