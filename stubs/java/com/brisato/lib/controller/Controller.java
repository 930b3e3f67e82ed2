/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.content.Context;

/**
 * Entry point of the controller SDK for games.
 */
public class Controller {

	/**
	 * Returns a new controller service for the activity; it receives input once registered.
	 */
	public static ControllerService getControllerService(Context context) {
		return new ControllerServiceImpl(context);
	}

	/**
	 * Unplugs the activity's device of the input device id, as the device layer reports it; for a
	 * test's own call.
	 */
	public static void disconnectDevice(Context activity, int inputDeviceId) {
		GamepadDriver.forContext(activity).disconnect(inputDeviceId);
	}
}
