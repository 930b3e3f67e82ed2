// Stand-in for the channel 1 billing / sign-in SDK (a service that is not rebuilt), used to let the project's code run.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {

	void finishLoginProcess(int resultCode, MiAccountInfo accountInfo);
}
