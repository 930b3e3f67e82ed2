package com.brisato.payment.gen.util;

import android.content.Context;

import com.brisato.payment.nodriver.session.DeviceState;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备状态
 *  The device's registration state, and the device parameters that every request carries.
 */
public final class DeviceStatusProvider {

	private Context context;

	public DeviceStatusProvider(Context context) {
		this.context = context;
	}

	/**
	 * The registration state that UserSessionStore keeps; null before the device is registered.
	 */
	public static DeviceState getDeviceState(Context context) {
		return new UserSessionStore(context).getRegState();
	}

	/**
	 * Reads the server's registration reply, as setRegResult stored it: {"state":0,"deviceId":"..."}.
	 * @return the state, or null when the text is not such a reply
	 */
	public static DeviceState parseDeviceState(String text) {
		try {
			JSONObject json = new JSONObject(text);
			DeviceState state = new DeviceState();
			state.setState(json.optInt("state", -1));
			state.setDeviceId(json.optString("deviceId", null));
			return state;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Adds the device's id, model and Android version to the parameters of a request.
	 */
	public void appendParams(Map<String, String> params) {
		params.put("deviceId", DeviceInfo.getDeviceId(context));
		params.put("model", DeviceInfo.getModelName(context));
		params.put("version", String.valueOf(DeviceInfo.getAndroidVersion()));
	}
}
