/*
 * Runs TcpServer, TcpClient, UdpServer and UdpClient over real sockets and watches them two ways.
 * One is the broadcasts, recorded by a receiver on the main looper; the other is the SocketHandler
 * callbacks, queued from network threads. Broadcasts only arrive while the Robolectric main looper
 * is idled, so await pumps it; deliver resends until a frame turns up. One test pins down the
 * SocketData frame: a 4-byte big-endian length covering protocol plus payload, then a 4-byte
 * protocol, then the payload. The UDP client test needs the Linux ip tool and a network namespace.
 */
package com.soldevex.core.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.soldevex.core.socket.tcp.TcpClient;
import com.soldevex.core.socket.tcp.TcpServer;
import com.soldevex.core.socket.udp.UdpClient;
import com.soldevex.core.socket.udp.UdpServer;
import com.soldevex.core.util.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/** "action ip" of each broadcast heard, in order (main looper only). */
	private final List<String> heard = new ArrayList<String>();
	/** "ip protocol text" of each frame a handler received. */
	private final BlockingQueue<String> atServer = new LinkedBlockingQueue<String>();
	/**
	 * Same "ip protocol text" format as atServer, except in the split-frame test, whose handler
	 * writes "protocol length" instead.
	 */
	private final BlockingQueue<String> atClient = new LinkedBlockingQueue<String>();

	/**
	 * A single receiver covers every given action. It is registered on the application context, so
	 * it stays registered for the rest of the test.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Broadcasts without an ip extra are recorded with the text "null", hence waits
				// such as "start null".
				heard.add(intent.getAction() + " " + intent.getStringExtra("ip"));
			}
		}, filter);
	}

	private static SocketHandler into(final BlockingQueue<String> frames) {
		// The handler runs on a socket thread, so frames go into a thread-safe queue for the test
		// thread to poll.
		return (target, ip, data) -> frames.add(ip + " " + data.getProtocol() + " " + data.getDataString());
	}

	/** Idles the main looper for ms, then until the broadcast has come (at most 20 s more). */
	private void await(long ms, String broadcast) throws InterruptedException {
		// Two deadlines: pumping goes on at least until idleEnd, and the test fails if the
		// broadcast has not come 20 s after that.
		long idleEnd = System.currentTimeMillis() + ms, end = idleEnd + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			long now = System.currentTimeMillis();
			if (now >= idleEnd && (broadcast == null || heard.contains(broadcast))) {
				return;
			}
			// The failure message lists everything heard, so a wrong or missing broadcast shows at
			// once.
			assertTrue("no " + broadcast + " in " + heard, now < end);
			Thread.sleep(50);
		}
	}

	/** Sends until the frame arrives: a link drops what is sent before its writer runs. */
	private static String deliver(Runnable send, BlockingQueue<String> frames) throws InterruptedException {
		// At most 50 sends with a 200 ms wait each, about 10 s in all. A null return then fails
		// the caller's assertEquals.
		for (int i = 0; i < 50; i++) {
			send.run();
			String frame = frames.poll(200, TimeUnit.MILLISECONDS);
			if (frame != null) {
				return frame;
			}
		}
		return null;
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system choose a port; the socket is closed so its number can be
		// reused by the code under test.
		ServerSocket ss = new ServerSocket(0);
		ss.close();
		return ss.getLocalPort();
	}

	@Test
	public void tcpServerAndClientConnectTalkStayUpAndBroadcastTheirEnds() throws Exception {
		listen("start", "stop", "s.connect", "s.disconnect", "c.connect", "c.disconnect");
		int port = freePort();
		// With nothing listening yet, a started client must fail to connect and broadcast its
		// disconnect action with no ip.
		new TcpClient(context, "127.0.0.1", port, "c.connect", "c.disconnect", into(atClient)).start();
		await(0, "c.disconnect null");

		TcpServer server = new TcpServer(context, port, "start", "stop", into(atServer), "s.connect", "s.disconnect");
		server.start();
		await(0, "start null");
		TcpClient client = new TcpClient(context, "127.0.0.1", port, "c.connect", "c.disconnect", into(atClient));
		client.start();
		await(0, "c.connect 127.0.0.1");
		await(0, "s.connect 127.0.0.1");
		// While one client is connected, the server closes any further connection, which
		// assertEnds checks.
		assertEnds(new Socket("127.0.0.1", port)); // a second client is turned away
		SocketData up = new SocketData(3, "to server"), down = new SocketData(4, "to client");
		assertEquals("127.0.0.1 3 to server", deliver(() -> client.send(up), atServer));
		assertEquals("127.0.0.1 4 to client", deliver(() -> server.send(down), atClient));

		// 7 s idle, past the readers' 5 s timeout: heartbeats keep the link
		await(7000, null);
		// After 7 s of silence, neither end may have broadcast a disconnect for the loopback
		// address.
		assertFalse(heard.toString(), heard.contains("s.disconnect 127.0.0.1") || heard.contains("c.disconnect 127.0.0.1"));
		// Cleared because deliver's repeated sends may have left extra copies, which would be
		// mistaken for the new frame.
		atServer.clear();
		client.send(new SocketData(5, "still up"));
		assertEquals("127.0.0.1 5 still up", atServer.poll(10, TimeUnit.SECONDS));

		// Closing the client must make the server broadcast its disconnect; closing the server
		// then broadcasts stop.
		client.close();
		await(0, "s.disconnect 127.0.0.1");
		server.close();
		await(0, "stop null");
	}

	/** Reads the link to its end, which must come within 3 s. */
	private static void assertEnds(Socket link) throws Exception {
		// The socket timeout turns a read that hangs into a SocketTimeoutException; the loop's
		// clock check catches a peer that keeps sending.
		link.setSoTimeout(3000);
		long end = System.currentTimeMillis() + 3000;
		InputStream in = link.getInputStream();
		while (in.read() != -1) {
			assertTrue("link still open", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void tcpClientTakesSplitAndLargeFramesAndItsCloseEndsTheLinkEvenWhileConnecting() throws Exception {
		listen("c.connect");
		// Backlog 1, so the two extra sockets below fill the queue and the client's connect stays
		// pending.
		ServerSocket peer = new ServerSocket(0, 1);
		int port = peer.getLocalPort();
		TcpClient client = new TcpClient(context, "127.0.0.1", port, "c.connect", "c.disconnect",
				(target, ip, data) -> atClient.add(data.getProtocol() + " " + data.getLength()));
		client.start();
		Socket link = peer.accept();
		await(0, "c.connect 127.0.0.1");
		OutputStream os = link.getOutputStream();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		new SocketData(5, "split").write(frame);
		// The 4-byte length header arrives in two writes 300 ms apart, so the client must put the
		// header back together before reading on.
		os.write(frame.toByteArray(), 0, 2); // the length header in two pieces
		Thread.sleep(300);
		os.write(frame.toByteArray(), 2, frame.size() - 2);
		assertEquals("5 5", atClient.poll(10, TimeUnit.SECONDS));
		// 1 << 20 = 1048576 zero bytes in one frame, which should reach the handler whole as "6
		// 1048576".
		new SocketData(6, new byte[1 << 20], 1 << 20).write(os); // more than the receive buffer
		assertEquals("6 1048576", atClient.poll(10, TimeUnit.SECONDS));
		client.close();
		assertEnds(link);

		// With the backlog full the next connect waits until the peer accepts.
		Socket[] queued = { new Socket("127.0.0.1", port), new Socket("127.0.0.1", port) };
		client = new TcpClient(context, "127.0.0.1", port, "c.connect", "c.disconnect", into(atClient));
		client.start();
		Thread.sleep(300);
		// Closed while its connect is still queued. After the two queued sockets are accepted, the
		// third accept gets the client's connection, which must end within 3 s.
		client.close();
		peer.accept();
		peer.accept();
		// Without the timeout, a missing third connection would block accept forever.
		peer.setSoTimeout(5000);
		assertEnds(peer.accept());
		peer.close();
		queued[0].close();
		queued[1].close();
	}

	@Test
	public void framesCarryLengthProtocolAndPayloadWithinTheCap() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new SocketData(7, "hello").write(os);
		new SocketData(0, "").write(os);
		byte[] frames = os.toByteArray();
		// Worked bytes: "hello" is 5 bytes plus 4 for the protocol, so the length is 9, then
		// protocol 7. The empty frame has length 4 and protocol 0. All integers are big-endian.
		assertArrayEquals(new byte[] { 0, 0, 0, 9, 0, 0, 0, 7, 'h', 'e', 'l', 'l', 'o', 0, 0, 0, 4, 0, 0, 0, 0 }, frames);

		InputStream is = new ByteArrayInputStream(frames);
		SocketData data = new SocketData();
		data.read(is);
		assertEquals(7, data.getProtocol());
		assertEquals("hello", data.getDataString());
		SocketData heartbeat = new SocketData();
		heartbeat.read(is);
		assertEquals(0, heartbeat.getProtocol());
		assertEquals(0, heartbeat.getLength());
		// At end of stream a read throws with the message "socket close".
		assertFails("socket close", () -> new SocketData().read(is));

		// Exactly cap payload bytes are accepted. cap + 1 is refused in the constructor. A header
		// announcing 4 + cap + 1 is refused on read, from the header alone, since no payload
		// follows it in the stream.
		int cap = data.LENGTH;
		new SocketData(1, new byte[cap], cap);
		assertFails("data error", () -> new SocketData(1, new byte[cap + 1], cap + 1));
		assertFails("data error", () -> new SocketData().read(new ByteArrayInputStream(DataUtils.int2byte(4 + cap + 1))));
	}

	private interface Step {
		void run() throws Exception;
	}

	/**
	 * The expected message is matched exactly. fail() throws an AssertionError, which this catch
	 * does not take, so it still fails the test.
	 */
	private static void assertFails(String message, Step step) {
		try {
			step.run();
			fail("no " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void udpServerHandsEachDatagramOnWithItsProtocol() throws Exception {
		listen("u.start");
		DatagramSocket socket = new DatagramSocket();
		int port = freePort();
		// Every datagram is handed on with protocol 9 into a 1024-byte receive buffer.
		UdpServer server = new UdpServer(context, 9, port, 1024, "u.start", "u.stop", into(atServer));
		server.setDaemon(true); // it has no close
		server.start();
		await(0, "u.start null");
		for (String text : new String[] { "one", "and three" }) {
			byte[] b = text.getBytes("UTF-8");
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
		}
		socket.close();
		// Each datagram arrives as its own frame, in the order sent, carrying its full text.
		assertEquals("127.0.0.1 9 one", atServer.poll(10, TimeUnit.SECONDS));
		assertEquals("127.0.0.1 9 and three", atServer.poll(10, TimeUnit.SECONDS));
	}

	private static int ip(String command) throws Exception {
		// Runs the system ip command with the test's console. It returns the exit code, or -1 if
		// the command is still running after 20 s.
		Process p = new ProcessBuilder(("ip " + command).split(" ")).inheritIO().start();
		return p.waitFor(20, TimeUnit.SECONDS) ? p.exitValue() : -1;
	}

	@Test
	public void udpClientSendsItsMessageAsOneDatagram() throws Exception {
		// The client binds the port it sends to, so the receiver is in a namespace of its own,
		// across a veth pair; the setting points the client at it instead of 255.255.255.255.
		int port = freePort();
		// The namespace and veth names include the port, so runs on different ports do not clash.
		String ns = "socktest" + port, peer = "vsn" + port;
		File receiver = File.createTempFile("receive", ".java");
		FileOutputStream fos = new FileOutputStream(receiver);
		// A single-file Java program, run by the java launcher, that binds the port and prints
		// "ready". It then waits up to 20 s for one datagram and prints its length and text.
		fos.write(("class Receive { public static void main(String[] a) throws Exception {"
				+ " java.net.DatagramSocket s = new java.net.DatagramSocket(Integer.parseInt(a[0]));"
				+ " s.setSoTimeout(20000); System.out.println(\"ready\");"
				+ " java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[1024], 1024); s.receive(p);"
				+ " System.out.println(p.getLength() + \" \" + new String(p.getData(), 0, p.getLength())); } }")
				.getBytes("UTF-8"));
		fos.close();
		Process process = null;
		try {
			assertEquals(0, ip("netns add " + ns));
			assertEquals(0, ip("link add vsh" + port + " type veth peer name " + peer + " netns " + ns));
			// A /30 link: .1 on the host end and .2 on the end inside the namespace.
			assertEquals(0, ip("addr add 10.213.0.1/30 dev vsh" + port));
			assertEquals(0, ip("link set vsh" + port + " up"));
			assertEquals(0, ip("-n " + ns + " addr add 10.213.0.2/30 dev " + peer));
			assertEquals(0, ip("-n " + ns + " link set " + peer + " up"));
			process = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
					receiver.getPath(), "" + port).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			// Waiting for "ready" ensures the receiver is bound before anything is sent.
			assertEquals("ready", out.readLine());

			System.setProperty("com.soldevex.core.socket.udp.address", "10.213.0.2");
			UdpClient client = new UdpClient(port, 1024, "hello there");
			client.start();
			client.join(10000);
			// "hello there" is 11 UTF-8 bytes, so the message arrived as one whole datagram.
			assertEquals("11 hello there", out.readLine());
		} finally {
			// Cleanup runs even when an assert fails: the property is cleared, the receiver
			// killed, the namespace deleted and the source file removed.
			System.clearProperty("com.soldevex.core.socket.udp.address");
			if (process != null) {
				process.destroy();
			}
			ip("netns del " + ns);
			receiver.delete();
		}
	}
}
