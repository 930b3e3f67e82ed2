// Stand-in for the channel 1 billing / sign-in SDK (a service that is not rebuilt), used to let the project's code run.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {

	private String appId;

	private String appKey;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
