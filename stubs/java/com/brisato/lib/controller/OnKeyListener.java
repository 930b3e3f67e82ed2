/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * Receives the key events of every player.
 */
public interface OnKeyListener {

	void onControllerKeyDown(int playerOrder, int keycode, ControllerKeyEvent event);

	void onControllerKeyUp(int playerOrder, int keycode, ControllerKeyEvent event);
}
