/*
 * Reports whether a socket worker's connection is still usable.
 */
package com.soldevex.core.socket.tcp;

public interface TcpSocketStatus {

	boolean isOk();
}
