/*
 * Reader thread for one socket. It polls the input stream, decodes each frame with
 * SocketData.read, and passes frames that carry a payload to the SocketHandler together with the
 * owning target and peer address. When the loop ends, whether by silence, error or a closed
 * socket, it closes the socket.
 */
package com.soldevex.core.socket.tcp;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketHandler;
import com.soldevex.core.socket.SocketTarget;

import java.io.InputStream;
import java.net.Socket;

public class TcpSocketRead extends Thread implements TcpSocketStatus {
	private Socket socket;
	private String ip;
	private SocketHandler handler;
	private SocketTarget target;

	public TcpSocketRead(String name, SocketTarget target, Socket socket,
			String ip, SocketHandler handler) {
		super(name);
		this.target = target;
		this.socket = socket;
		this.ip = ip;
		this.handler = handler;
	}

	@Override
	public void run() {
		long lastTime = System.currentTimeMillis();
		try {
			if (socket != null) {
				InputStream is = socket.getInputStream();
				while (isOk()) {
					if (is.available() > 0) {
						SocketData data = new SocketData();
						data.read(is);
						// An empty frame with a nonzero protocol is neither delivered nor counted
						// as activity.
						if (data.getLength() > 0) {
							lastTime = System.currentTimeMillis();
							handler.received(target, ip, data);
						} else if (data.getProtocol() == 0) {
							// heartbeat frame
							lastTime = System.currentTimeMillis();
						}
					} else {
						// TcpSocketWrite queues an empty protocol 0 frame after about 2 idle
						// seconds, well inside this 5 s limit.
						if (System.currentTimeMillis() - lastTime > 5000) {
							break;
						}
						Thread.sleep(100);
					}
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		// Closing here also ends the writer and the owning TcpSocket's loop, since both check this
		// same socket.
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		socket = null;
		ip = null;
		handler = null;
	}

	@Override
	public boolean isOk() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
}
