/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * A stick event, as passed to an {@link OnStickListener}: axis values 0 to 3 are X, Y, Z and RZ.
 */
public class StickEvent {

	/** The MotionEvent axes of the values 0 to 3. */
	private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
			MotionEvent.AXIS_RZ};

	private final float[] values = new float[AXES.length];

	StickEvent(MotionEvent event) {
		for (int i = 0; i < AXES.length; i++) {
			values[i] = event.getAxisValue(AXES[i]);
		}
	}

	/**
	 * Axis value 0 (X), 1 (Y), 2 (Z) or 3 (RZ).
	 */
	public float getAxisValue(int index) {
		return values[index];
	}

	/**
	 * Builds a joystick motion event of the given input device.
	 */
	public static MotionEvent getMotionEvent(int eventdevice, int action, float[] axisvalue) {
		return getMotionEventInternal(eventdevice, action, axisvalue);
	}

	/**
	 * Builds a joystick motion event of the given input device with axisvalue[0..3] as X, Y, Z and
	 * RZ.
	 */
	public static MotionEvent getMotionEventInternal(int inputdeviceid, int action, float[] axisvalue) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		properties[0].id = 0;
		properties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		for (int i = 0; i < AXES.length && i < axisvalue.length; i++) {
			coords[0].setAxisValue(AXES[i], axisvalue[i]);
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 1, properties, coords, 0, 0, 1f, 1f,
				inputdeviceid, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}
}
