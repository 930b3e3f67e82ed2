/*
 * Mutable holder for an IMEI string, a long time, a key string and an int start tag, set and read
 * through plain accessors.
 */
package com.brisato.payment.nodriver.session;

public final class KeyInfo {

	private String imei;

	private long time;

	private String key;

	private int startTag;

	public final int getStartTag() {
		return startTag;
	}

	public final String getImei() {
		return imei;
	}

	public final String getKey() {
		return key;
	}

	public final long getTime() {
		return time;
	}

	public final void setStartTag(int startTag) {
		this.startTag = startTag;
	}

	public final void setImei(String imei) {
		this.imei = imei;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	@Override
	public final String toString() {
		// Formats all four fields as name=value pairs inside "KeyInfo [...]".
		return "KeyInfo [imei=" + imei + ", time=" + time + ", key=" + key + ", startTag=" + this.startTag + "]";
	}

}
