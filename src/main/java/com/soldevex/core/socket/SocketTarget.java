/*
 * A connection that can be started, checked, sent frames and closed; TcpSocket implements it.
 */
package com.soldevex.core.socket;

public interface SocketTarget {

	void start();

	boolean isAlive();

	void send(SocketData data);

	void close();

}
