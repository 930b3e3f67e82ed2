/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

/**
 * Thrown when a controller service cannot register.
 */
public class ControllerServiceException extends Exception {

	private static final long serialVersionUID = 1L;
}
