/*
 * Called for each frame that carries a payload, with the target to reply on and the peer address.
 */
package com.soldevex.core.socket;

public interface SocketHandler {

	void received(SocketTarget target, String ip, SocketData data);

}
