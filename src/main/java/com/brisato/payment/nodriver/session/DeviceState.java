/*
 * Mutable holder pairing a device id string with an int state, both set and read through plain
 * accessors.
 */
package com.brisato.payment.nodriver.session;

public final class DeviceState {

	private String deviceId;

	private int state;

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}
}
