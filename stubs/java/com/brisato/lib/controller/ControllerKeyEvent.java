/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * A controller key event, as passed to an {@link OnKeyListener}.
 */
public class ControllerKeyEvent {

	private final int action;

	ControllerKeyEvent(int action) {
		this.action = action;
	}

	/**
	 * The KeyEvent action (ACTION_DOWN or ACTION_UP).
	 */
	public int getAction() {
		return action;
	}

	/**
	 * Builds a gamepad key event of the given input device, as the driver delivers it.
	 */
	public static KeyEvent getKeyEventInternal(int action, int keycode, int inputDeviceId) {
		long now = SystemClock.uptimeMillis();
		return new KeyEvent(now, now, action, keycode, 0, 0, inputDeviceId, 0, 0,
				InputDevice.SOURCE_GAMEPAD);
	}
}
