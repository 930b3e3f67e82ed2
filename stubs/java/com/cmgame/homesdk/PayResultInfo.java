// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

public class PayResultInfo {

	private String cpParam;

	private int payResult;

	PayResultInfo(String cpParam, int payResult) {
		this.cpParam = cpParam;
		this.payResult = payResult;
	}

	public String getCpParam() {
		return cpParam;
	}

	public int getPayResult() {
		return payResult;
	}
}
