package com.soldevex.core.socket.tcp;

import android.content.Context;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketHandler;
import com.soldevex.core.socket.SocketTarget;
import com.soldevex.core.util.ContextUtils;

import java.net.Socket;

/**
 * Connects on its own thread, then hands the socket to a TcpSocket.
 */
public class TcpClient extends Thread {
	private Context context;
	private String ip;
	private int port;
	private String connect;
	private String disconnect;
	private SocketHandler handler;

	private SocketTarget target;

	public TcpClient(Context context, String ip, int port, String connect,
			String disconnect, SocketHandler handler) {
		super("TcpClientThread");
		this.context = context;
		this.ip = ip;
		this.port = port;
		this.connect = connect;
		this.disconnect = disconnect;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			Socket socket = new Socket(ip, port);
			// close() while connecting interrupts this thread: the new socket is closed unused.
			if (isInterrupted()) {
				socket.close();
			} else {
				target = new TcpSocket("TcpClient-TcpSocket", context, socket, ip,
						connect, disconnect, handler);
				target.start();
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (OutOfMemoryError me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No TcpSocket was made (the connection failed, or close() came first), so disconnect is
		// broadcast here; otherwise TcpSocket sends it.
		if (target == null) {
			ContextUtils.broadcast(context, disconnect, null, null);
		}

	}

	public void close() {
		try {
			// Tells a run that is still connecting to close the socket it gets.
			interrupt();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		try {
			target.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		target = null;
	}

	public void send(SocketData data) {
		try {
			// target is null until run has connected; the data is then dropped silently.
			target.send(data);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

}
