/*
 * Holds a request method code, a text body and int flags; the three-argument constructor leaves
 * flags at zero.
 */
package com.brisato.payment.nodriver.session;

public class RequestInfo {
	// 需要发送的数据,即数据包体
	private String text;
	// request method
	private int method;
	// flags
	private int flags;

	public RequestInfo(int mathod, String url, String text) {
		this.method = mathod;
		this.text = text;
	}

	public RequestInfo(int mathod, String url, String text, int flags) {
		this.method = mathod;
		this.text = text;
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Returns the same text as getText.
	 */
	public String getContent() {
		return text;
	}

	public int getMethod() {
		return method;
	}

	public String getText() {
		return text;
	}
}
