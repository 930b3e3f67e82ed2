/*
 * Callback taking a connection and an int status for it.
 */
package com.brisato.payment.nodriver.network;

import com.brisato.payment.nodriver.network.connection.ConnectionInfo;

/*
 * 网络状态监听器
 */
public interface StatusListener {
	public void onStatusChanged(ConnectionInfo conn, int status);
}
