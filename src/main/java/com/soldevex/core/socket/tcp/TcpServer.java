/*
 * Runs a TCP listener on its own thread and serves one client at a time through a TcpSocket. run
 * binds the port, broadcasts start, then accepts connections in a loop. Any throwable ends that
 * loop with an error broadcast, followed by the stop broadcast. send forwards frames to the
 * current TcpSocket, or drops them when there is none.
 */
package com.soldevex.core.socket.tcp;

import android.content.Context;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketHandler;
import com.soldevex.core.socket.SocketTarget;
import com.soldevex.core.util.ContextUtils;

import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer extends Thread {
	private Context context;
	private int port;
	private String start;
	private String stop;
	private SocketHandler handler;
	private String connect;
	private String disconnect;

	private ServerSocket ss;
	private SocketTarget target;

	public TcpServer(Context context, int port, String start, String stop,
			SocketHandler handler, String connect, String disconnect) {
		super("TcpServerThread");
		this.context = context;
		this.port = port;
		this.start = start;
		this.stop = stop;
		this.handler = handler;
		this.connect = connect;
		this.disconnect = disconnect;
	}

	@Override
	public void run() {
		try {
			// A bind failure, such as a port already in use, skips the start broadcast and goes
			// straight to the error and stop broadcasts.
			ss = new ServerSocket(port);
			ContextUtils.broadcast(context, start, null, null);
			while (true) {
				// Blocks until a client connects; when close() shuts ss, this throws and so ends
				// the loop.
				Socket socket = ss.accept();
				// A client is taken only when there is no live TcpSocket; otherwise the accepted
				// socket is closed.
				if (socket != null && (target == null || !target.isAlive())) {
					// isAlive here is Thread.isAlive, so a TcpSocket counts as live until its run
					// has finished cleanup and broadcast disconnect.
					target = null;
					target = new TcpSocket("TcpServerThread", context, socket,
							socket.getInetAddress().getHostAddress(), connect,
							disconnect, handler);
					target.start();
				} else {
					socket.close();
				}

				Thread.sleep(20);
			}
		} catch (RuntimeException re) {
			// The message goes under the key msg and may be null for throwables that have none.
			ContextUtils.broadcast(context, "com.soldevex.core.socket.tcp.error",
					"msg", re.getMessage());
		} catch (OutOfMemoryError me) {
			ContextUtils.broadcast(context, "com.soldevex.core.socket.tcp.error",
					"msg", me.getMessage());
		} catch (Exception e) {
			ContextUtils.broadcast(context, "com.soldevex.core.socket.tcp.error",
					"msg", e.getMessage());
		}
		ss = null;
		// stop is broadcast whether run ends through close() or through a bind or accept failure;
		// close() leaves stop set so this still fires.
		ContextUtils.broadcast(context, stop, null, null);
		target = null;
		context = null;
		stop = null;
		handler = null;
		start = null;
		connect = null;
		disconnect = null;
	}

	/**
	 * Closing ss makes the blocked accept throw, which leads run to its stop broadcast; the live
	 * TcpSocket is closed as well. Each step swallows its own failure, so a call before run has
	 * bound the port is silent.
	 */
	public void close() {
		try {
			ss.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			target.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		target = null;
		ss = null;
		handler = null;
		start = null;
		connect = null;
		disconnect = null;
	}

	/**
	 * Frames sent while no client is connected are dropped without notice.
	 */
	public void send(SocketData data) {
		try {
			if (target != null) {
				target.send(data);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}
}
