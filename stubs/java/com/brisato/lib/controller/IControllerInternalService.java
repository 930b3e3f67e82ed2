/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * The controller service with the settings an SDK carried by a game uses.
 */
public interface IControllerInternalService extends ControllerService {

	void setAutoGameGuide(boolean auto);

	void setAutoDriverCheck(boolean auto);

	void setEnableFullScreenMode(boolean enable);

	void setEnableTouchGame(boolean enable);
}
