/*
 * Stand-in for the controller SDK / gamepad driver (device layer), used only to let the project's
 * code run under Robolectric.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.view.InputDevice;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gamepad driver of one activity, shared by the services registered for it (the game's and
 * those of the SDKs it carries): the devices seen (player order = order of first input), each
 * player's key states and each device's key map. An input handed to one of its services goes to
 * every registered, enabled service. Listeners are called on the calling thread.
 */
final class GamepadDriver {

	/** Key states kept per player and keycodes in a key map. */
	static final int KEY_COUNT = 256;

	/** The one cursor of the device screen. */
	static final CursorService CURSOR = new CursorService();

	/** The drivers by activity; a driver goes away with the last service registered to it. */
	private static final Map<Context, GamepadDriver> DRIVERS = new HashMap<Context, GamepadDriver>();

	/**
	 * Next id for a device name never seen on an input event (a virtual pad such as Unity's
	 * "VirtualPad"), above the small ids the system gives real devices.
	 */
	private static int nextVirtualId = 0x10000;

	private final List<ControllerServiceImpl> services = new ArrayList<ControllerServiceImpl>();
	private final List<ControllerDevice> devices = new ArrayList<ControllerDevice>();
	private final Map<String, Integer> deviceIds = new HashMap<String, Integer>();
	private final Map<String, int[]> keyMaps = new HashMap<String, int[]>();
	private final Map<Integer, int[]> keyStates = new HashMap<Integer, int[]>();

	static GamepadDriver forContext(Context context) {
		GamepadDriver driver = DRIVERS.get(context);
		if (driver == null) {
			driver = new GamepadDriver();
			DRIVERS.put(context, driver);
		}
		return driver;
	}

	void register(ControllerServiceImpl service) {
		if (!services.contains(service)) {
			services.add(service);
		}
	}

	void unregister(ControllerServiceImpl service, Context context) {
		services.remove(service);
		if (services.isEmpty()) {
			DRIVERS.remove(context);
		}
	}

	/**
	 * The registered services that are enabled, copied so that a listener may unregister.
	 */
	List<ControllerServiceImpl> enabledServices() {
		List<ControllerServiceImpl> enabled = new ArrayList<ControllerServiceImpl>();
		for (ControllerServiceImpl service : services) {
			if (service.enabled) {
				enabled.add(service);
			}
		}
		return enabled;
	}

	/**
	 * The device of the event; a device not seen before becomes the next player and is reported
	 * connected (state 1) to the state listeners.
	 */
	ControllerDevice deviceOf(InputEvent event) {
		for (ControllerDevice device : devices) {
			if (device.deviceId == event.getDeviceId()) {
				return device;
			}
		}
		ControllerDevice device = new ControllerDevice(event.getDeviceId(), nameOf(event),
				devices.size() + 1);
		devices.add(device);
		if (!deviceIds.containsKey(device.name)) {
			deviceIds.put(device.name, device.deviceId);
		}
		reportState(device, 1);
		return device;
	}

	/**
	 * Drops the device of the input device id, if seen, and reports it disconnected (state 3) to
	 * the state listeners.
	 */
	void disconnect(int inputDeviceId) {
		for (ControllerDevice device : devices) {
			if (device.deviceId == inputDeviceId) {
				devices.remove(device);
				reportState(device, 3);
				return;
			}
		}
	}

	private void reportState(ControllerDevice device, int state) {
		for (ControllerServiceImpl service : enabledServices()) {
			if (service.stateListener != null) {
				service.stateListener.onControllerStateChanged(device.order, state, device);
			}
		}
	}

	/**
	 * The name given to the event's device id by {@link #deviceIdOf}, else its InputDevice name,
	 * else "Gamepad " and the device id.
	 */
	private String nameOf(InputEvent event) {
		for (Map.Entry<String, Integer> entry : deviceIds.entrySet()) {
			if (entry.getValue() == event.getDeviceId()) {
				return entry.getKey();
			}
		}
		InputDevice device = event.getDevice();
		return device != null ? device.getName() : "Gamepad " + event.getDeviceId();
	}

	int deviceIdOf(String name) {
		Integer id = deviceIds.get(name);
		if (id == null) {
			id = nextVirtualId++;
			deviceIds.put(name, id);
		}
		return id;
	}

	boolean hasDevice() {
		return !devices.isEmpty();
	}

	int[] keyStatesOf(int order) {
		int[] states = keyStates.get(order);
		if (states == null) {
			states = new int[KEY_COUNT];
			keyStates.put(order, states);
		}
		return states;
	}

	/**
	 * The identity map over the keycodes, one per device name.
	 */
	int[] keyMapOf(String name) {
		int[] map = keyMaps.get(name);
		if (map == null) {
			map = new int[KEY_COUNT];
			for (int i = 0; i < KEY_COUNT; i++) {
				map[i] = i;
			}
			keyMaps.put(name, map);
		}
		return map;
	}
}
