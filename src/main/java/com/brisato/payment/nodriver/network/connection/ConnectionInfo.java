package com.brisato.payment.nodriver.network.connection;

/**
 * 连接信息
 *  The connection that a StatusListener is told about. Nothing reads a member of it yet.
 */
public final class ConnectionInfo {
}
