/*
 * Owns one connected socket and works it on its own thread. run broadcasts connect, starts a
 * TcpSocketRead and a TcpSocketWrite on the same socket, then polls every 500 ms until either
 * reports the socket unusable. It then stops both, closes the socket and broadcasts disconnect
 * with the peer address. send queues frames on the writer, and close shuts the socket from another
 * thread, which ends the polling.
 */
package com.soldevex.core.socket.tcp;

import android.content.Context;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketHandler;
import com.soldevex.core.socket.SocketTarget;
import com.soldevex.core.util.ContextUtils;

import java.net.Socket;

public class TcpSocket extends Thread implements SocketTarget {
	private Context context;
	private Socket socket;
	private String ip;
	private String connect;
	private String disconnect;
	private SocketHandler handler;

	private TcpSocketRead read;
	private TcpSocketWrite write;

	public TcpSocket(String name, Context context, Socket socket, String ip,
			String connect, String disconnect, SocketHandler handler) {
		super(name);
		this.context = context;
		this.socket = socket;
		this.ip = ip;
		this.connect = connect;
		this.disconnect = disconnect;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// The connect and disconnect broadcasts carry the peer address under the key ip.
			ContextUtils.broadcast(context, connect, "ip", ip);
			read = new TcpSocketRead(getName() + "-" + ip + "-read", this,
					socket, ip, handler);
			read.start();
			write = new TcpSocketWrite(getName() + "-" + ip + "-write", this,
					socket);
			write.start();
			// The reader closes the socket after 5 s of silence or on a read error, and the writer
			// closes it on a write error, so either side failing ends this loop.
			while (read.isOk() && write.isOk()) {
				Thread.sleep(500);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			if (read != null) {
				// Both workers leave their loops once the socket is closed; any failure from
				// stopping them is swallowed.
				read.stop();
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		read = null;

		try {
			if (write != null) {
				write.stop();
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		write = null;

		try {
			if (socket != null) {
				// This close is needed because the loop also ends on an exception before the
				// workers were started.
				socket.close();
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		socket = null;

		// disconnect is broadcast once per run, after cleanup.
		ContextUtils.broadcast(context, disconnect, "ip", ip);

		ip = null;
	}

	/**
	 * May be called from another thread. Each step swallows its own failure, so a call before run
	 * has made read or write still closes the socket.
	 */
	@Override
	public void close() {
		try {
			// Closing the socket ends run, read and write wherever they are.
			socket.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			read.stop();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			write.stop();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		read = null;
		write = null;
		socket = null;
		ip = null;
	}

	@Override
	public void send(SocketData data) {
		try {
			// Before run has created the writer, write is null and the frame is dropped without
			// notice.
			write.send(data);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Same check as the reader and writer. SocketTarget's isAlive is met by Thread.isAlive, not by
	 * this method.
	 */
	public boolean isOk() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

}
