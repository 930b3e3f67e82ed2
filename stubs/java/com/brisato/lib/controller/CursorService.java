/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.graphics.Bitmap;

/**
 * The cursor of the device screen, one for all services, moved by a stick: its settings and
 * whether it is shown.
 */
public class CursorService {

	private int sensitivityX, sensitivityY;
	/** 1: the stick moves the cursor, 2: the stick gives arrow keys. */
	private int mouseStick;
	private int offsetX, offsetY;
	private int imageWidth, imageHeight;
	private int eventMode;
	private Bitmap cursorImage;
	private boolean shown = false;

	CursorService() {
	}

	public void setSensitivity(int x, int y) {
		sensitivityX = x;
		sensitivityY = y;
	}

	public void setMouseStick(int mouseStick) {
		this.mouseStick = mouseStick;
	}

	public int getMouseStick() {
		return mouseStick;
	}

	public void setPosOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setCursorImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	public void setEventMode(int mode) {
		eventMode = mode;
	}

	/**
	 * Shows the cursor with the given image.
	 */
	public void createCursor(Bitmap image) {
		cursorImage = image;
		shown = true;
	}

	public void hideCursor() {
		shown = false;
	}

	public boolean isCursorShow() {
		return shown;
	}
}
