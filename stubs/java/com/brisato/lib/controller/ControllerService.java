/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A game's connection to the gamepad driver: it turns the input events it is handed into the
 * callbacks of its listeners and those of every other service of the same activity.
 */
public interface ControllerService {

	/**
	 * Told whether the service is ready, once it is registered.
	 */
	interface OnControllerSeviceListener {
		void onControllerServiceReady(boolean ready);
	}

	/**
	 * Adds the service to the driver and reports it ready to its service listener.
	 */
	void register() throws ControllerServiceException;

	/**
	 * Removes the service from the driver; it receives no more input.
	 */
	void unregister();

	/**
	 * Whether the service is registered (ready).
	 */
	boolean isServiceEnable();

	/**
	 * A disabled service neither handles nor receives input.
	 */
	void setEnable(boolean enable);

	void setControllerServiceListener(OnControllerSeviceListener listener);

	void setKeyListener(OnKeyListener listener);

	void setStickListener(OnStickListener listener);

	void setStateListener(OnStateListener listener);

	/**
	 * Handles a key event from a gamepad or joystick: updates the player's key states and calls
	 * the key listeners. Returns false for any other event, or when the service is unregistered or
	 * disabled.
	 */
	boolean handleExternalInput(KeyEvent event);

	/**
	 * Handles a motion event from a joystick: calls the stick listeners. Returns false for any
	 * other event, or when the service is unregistered or disabled.
	 */
	boolean handleExternalInput(MotionEvent event);

	/**
	 * The key states of the player (1-based): 1 while a keycode is pressed, else 0.
	 */
	int[] getKeyStateMap(int order);

	/**
	 * The keycode map of the named device.
	 */
	int[] getKeyMap(String name);

	/**
	 * The input device id of the named device; a name not seen yet gets a virtual device id.
	 */
	int getDeviceId(String name);

	boolean hasDeviceConnected();

	/**
	 * Whether a controller helper app is installed; with autoInstall, offers to install it.
	 */
	boolean checkBrisatoInstall(Context context, boolean autoInstall);

	void showGameGuide(boolean show);

	void setSupportMultiController(boolean support);

	void setSupportStickHatMode(boolean support);

	CursorService getCursorService();

	Context getContext();

	/**
	 * A handler on the main looper.
	 */
	Handler getHandler();
}
