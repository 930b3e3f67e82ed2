/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * Receives the stick events of every player.
 */
public interface OnStickListener {

	void onControllerStickEvent(int playerOrder, StickEvent event);
}
