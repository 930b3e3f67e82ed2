/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * A controller the driver has seen: its input device id, name and player order (1-based).
 */
public class ControllerDevice {

	final int deviceId;
	final String name;
	final int order;

	ControllerDevice(int deviceId, String name, int order) {
		this.deviceId = deviceId;
		this.name = name;
		this.order = order;
	}
}
