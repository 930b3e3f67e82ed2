// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

public class PaymentInfo {

	private String billingIndex;

	private String propertyId;

	private String cpparam;

	private boolean useSms;

	private boolean isRepeated;

	public void setBillingIndex(String billingIndex) {
		this.billingIndex = billingIndex;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setCpparam(String cpparam) {
		this.cpparam = cpparam;
	}

	public String getCpparam() {
		return cpparam;
	}

	public void setUseSms(boolean useSms) {
		this.useSms = useSms;
	}

	public void setIsRepeated(boolean isRepeated) {
		this.isRepeated = isRepeated;
	}
}
