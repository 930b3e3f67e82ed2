/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * Receives controller states (1: connected, 3: disconnected) and Bluetooth states.
 */
public interface OnStateListener {

	void onControllerStateChanged(int order, int state, ControllerDevice device);

	void onBluetoothStateChanged(int state);
}
