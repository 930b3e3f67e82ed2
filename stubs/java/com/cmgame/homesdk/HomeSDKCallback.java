// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

public interface HomeSDKCallback {

	void onAskToJoin(Controller controller);

	void onCtrlKeyEvent(Controller controller, KeyEvent event);

	void onCtrlMotionEvent(Controller controller, MotionEvent event);

	void onCtrlSensorEvent(Controller controller, int sensorType, float[] values);

	void onCtrlUpdate(Controller controller);

	void onDataRecv(Controller controller, byte[] data);

	void onDisComplete(List<Controller> controllerList);

	void onGameEnd();

	void onGameHelpOpen(boolean open);

	void onGameStart();

	void onIsAniming(boolean anim);

	void onLogout(Controller controller);

	void onOffline(Controller controller);

	void onPayResult(PayResultInfo result);
}
