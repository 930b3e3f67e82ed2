/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.content.Context;

/**
 * Entry point of the controller SDK for the SDKs a game carries; the service it returns is an
 * {@link IControllerInternalService}.
 */
public class InternalController {

	/**
	 * Returns a new controller service for the activity. The stand-in treats internal and game
	 * services alike.
	 */
	public static ControllerService getControllerService(Context context, boolean internal) {
		return new ControllerServiceImpl(context);
	}
}
