// Stand-in for the channel 1 billing / sign-in SDK (a service that is not rebuilt), used to let the project's code run.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

	void finishPayProcess(int resultCode);
}
