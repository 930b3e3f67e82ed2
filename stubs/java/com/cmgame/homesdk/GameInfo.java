// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

public class GameInfo {

	private int gameCtrlId;

	public void setGameCtrlId(int gameCtrlId) {
		this.gameCtrlId = gameCtrlId;
	}
}
