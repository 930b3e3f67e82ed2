/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A controller service of one activity; input goes through the activity's {@link GamepadDriver}.
 */
final class ControllerServiceImpl implements IControllerInternalService {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnControllerSeviceListener serviceListener;
	private OnKeyListener keyListener;
	private OnStickListener stickListener;
	OnStateListener stateListener;
	private boolean registered = false;
	boolean enabled = true;
	/** Settings kept as plain state. */
	private boolean gameGuide, multiController, stickHatMode, autoGameGuide, autoDriverCheck,
			fullScreenMode, touchGame;

	ControllerServiceImpl(Context context) {
		this.context = context;
	}

	private GamepadDriver driver() {
		return GamepadDriver.forContext(context);
	}

	@Override
	public void register() throws ControllerServiceException {
		driver().register(this);
		registered = true;
		if (serviceListener != null) {
			serviceListener.onControllerServiceReady(true);
		}
	}

	@Override
	public void unregister() {
		driver().unregister(this, context);
		registered = false;
	}

	@Override
	public boolean isServiceEnable() {
		return registered;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enabled = enable;
	}

	@Override
	public void setControllerServiceListener(OnControllerSeviceListener listener) {
		this.serviceListener = listener;
	}

	@Override
	public void setKeyListener(OnKeyListener listener) {
		this.keyListener = listener;
	}

	@Override
	public void setStickListener(OnStickListener listener) {
		this.stickListener = listener;
	}

	@Override
	public void setStateListener(OnStateListener listener) {
		this.stateListener = listener;
	}

	@Override
	public boolean handleExternalInput(KeyEvent event) {
		if (!registered || !enabled || !(event.isFromSource(InputDevice.SOURCE_GAMEPAD)
				|| event.isFromSource(InputDevice.SOURCE_JOYSTICK))) {
			return false;
		}
		GamepadDriver driver = driver();
		int order = driver.deviceOf(event).order;
		int keycode = event.getKeyCode();
		int action = event.getAction();
		if (keycode < GamepadDriver.KEY_COUNT
				&& (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {
			driver.keyStatesOf(order)[keycode] = action == KeyEvent.ACTION_DOWN ? 1 : 0;
		}
		ControllerKeyEvent keyEvent = new ControllerKeyEvent(action);
		for (ControllerServiceImpl service : driver.enabledServices()) {
			if (service.keyListener == null) {
				continue;
			}
			if (action == KeyEvent.ACTION_DOWN) {
				service.keyListener.onControllerKeyDown(order, keycode, keyEvent);
			} else if (action == KeyEvent.ACTION_UP) {
				service.keyListener.onControllerKeyUp(order, keycode, keyEvent);
			}
		}
		return true;
	}

	@Override
	public boolean handleExternalInput(MotionEvent event) {
		if (!registered || !enabled || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
			return false;
		}
		GamepadDriver driver = driver();
		int order = driver.deviceOf(event).order;
		StickEvent stickEvent = new StickEvent(event);
		for (ControllerServiceImpl service : driver.enabledServices()) {
			if (service.stickListener != null) {
				service.stickListener.onControllerStickEvent(order, stickEvent);
			}
		}
		return true;
	}

	@Override
	public int[] getKeyStateMap(int order) {
		return driver().keyStatesOf(order);
	}

	@Override
	public int[] getKeyMap(String name) {
		return driver().keyMapOf(name);
	}

	@Override
	public int getDeviceId(String name) {
		return driver().deviceIdOf(name);
	}

	@Override
	public boolean hasDeviceConnected() {
		return driver().hasDevice();
	}

	/**
	 * No controller helper app is installed here, and the stand-in installs none.
	 */
	@Override
	public boolean checkBrisatoInstall(Context context, boolean autoInstall) {
		if (autoInstall) {
			Log.i("ControllerService", "Controller helper app not installed; nothing to install");
		}
		return false;
	}

	@Override
	public void showGameGuide(boolean show) {
		this.gameGuide = show;
	}

	@Override
	public void setSupportMultiController(boolean support) {
		this.multiController = support;
	}

	@Override
	public void setSupportStickHatMode(boolean support) {
		this.stickHatMode = support;
	}

	@Override
	public void setAutoGameGuide(boolean auto) {
		this.autoGameGuide = auto;
	}

	@Override
	public void setAutoDriverCheck(boolean auto) {
		this.autoDriverCheck = auto;
	}

	@Override
	public void setEnableFullScreenMode(boolean enable) {
		this.fullScreenMode = enable;
	}

	@Override
	public void setEnableTouchGame(boolean enable) {
		this.touchGame = enable;
	}

	@Override
	public CursorService getCursorService() {
		return GamepadDriver.CURSOR;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
}
