/*
 * Writer thread for one socket. Frames queued by send from any thread are written in order by run,
 * one per pass. After about 2 s with none queued, an empty protocol 0 heartbeat is queued. A
 * closed socket or a failed write ends the loop, and the socket is then closed.
 */
package com.soldevex.core.socket.tcp;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketTarget;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TcpSocketWrite extends Thread implements TcpSocketStatus {
	/**
	 * Filled by send from any thread and drained only by this thread's run.
	 */
	private ConcurrentLinkedQueue<SocketData> dataQueue = new ConcurrentLinkedQueue<SocketData>();
	private Socket socket;

	public TcpSocketWrite(String name, SocketTarget target, Socket socket) {
		super(name);
		this.socket = socket;
	}

	@Override
	public void run() {
		int sleep = 20;
		// With 20 ms sleeps, ck = 2000 / 20 = 100 idle passes, roughly 2 s between heartbeats.
		int ck = 2 * 1000 / sleep;
		try {
			int c = 0;
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				while (isOk()) {
					if (dataQueue.size() > 0) {
						c = 0;
						SocketData data = dataQueue.poll();
						// A write failure throws out of the loop, and the socket is then closed
						// below.
						data.write(os);
					} else {
						// send an empty heartbeat frame after about 2 idle seconds
						c = (c + 1) % ck;
						if (c == 0) {
							// The heartbeat goes through the queue, so it is written on the next
							// pass like any other frame and resets c to 0.
							send(new SocketData(0, ""));
						}
						Thread.sleep(sleep);
					}
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	public void send(SocketData data) {
		try {
			dataQueue.add(data);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isOk() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

}
