/*
 * Drives NetNativeModule against a ChatServer on a free port, and against raw ServerSockets where
 * exact bytes matter. It checks callback replies and the NetStatusEvent and MessageEvent emits
 * recorded in jsCalls. A frame here is a 2-byte big-endian length that counts the four bytes after
 * it, then three zero bytes and a type byte, then UTF-8 JSON. Peer is a second user on the same
 * server. `await` polls for up to 30 s, draining the main looper where the module's replies land.
 * Each test logs in with its own uid and ends with `destInit`, so sessions do not overlap.
 */
package com.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralafen.server.ChatServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NetNativeModuleTest {

    private ChatServer server;
    private ReactContext ctx;
    private NetNativeModule net;
    /**
     * Holds the first argument of every callback, in arrival order.
     */
    private final List<ReadableMap> replies = new ArrayList<ReadableMap>();
    private final Callback cb = new Callback() {
        @Override
        public void invoke(Object... args) {
            replies.add((ReadableMap) args[0]);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the server pick a free port.
        server = new ChatServer(0).start();
        Robolectric.buildActivity(MainActivity.class).setup();
        ctx = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // Looked up by class, where the other files look modules up by JS name.
        net = ctx.getNativeModule(NetNativeModule.class);
    }

    @After
    public void tearDown() throws Exception {
        // Ends the session and waits for its reader to finish before closing the server, so the
        // next test starts on an idle connection.
        net.destInit();
        awaitIdle();
        server.close();
    }

    @Test
    public void initThenConnectRegisters() throws Exception {
        net.connect("127.0.0.1", server.getPort());
        net.getConnetStatus(cb);
        net.sendMsg("x", "before init", cb);
        // Without init, connect, getConnetStatus and sendMsg produce no callback.
        assertEquals(0, replies.size());

        login("c1");
        net.getConnetStatus(cb);
        // Once registered, getConnetStatus answers with status 4.
        assertEquals(4, replies.get(0).getInt("status"));
    }

    @Test
    public void anEmptyUidFromJsIsIgnored() throws Exception {
        net.init(new String("")); // a string from JS is not the interned literal
        net.connect("127.0.0.1", server.getPort());
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An empty uid makes init do nothing, so no status 0 is emitted even after 1.5 s.
        assertFalse(statuses().contains(0));
    }

    @Test
    public void sendMsgIsAckedAndReachesTheOtherUser() throws Exception {
        Peer peer = new Peer("p2");
        login("c2");
        // A heartbeat reply waits on the main looper while the message goes out: it is handled first.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false);
        // Called while the looper still holds the pending heartbeat reply, as the comment above
        // explains.
        net.sendMsg("p2", "hello p2", cb);
        // The default await drains the looper, so both the heartbeat reply and the send's reply
        // are handled.
        await(() -> replies.size() == 1);
        assertEquals(0, replies.get(0).getInt("sendStatus"));
        // The send is acknowledged with sendStatus 0 and type 2.
        assertEquals(2, replies.get(0).getInt("type"));
        JSONObject got = peer.readPushed();
        // The peer receives it as typemsg 1, carrying the same text.
        assertEquals(1, got.getInt("typemsg"));
        assertEquals("hello p2", got.getString("text"));
    }

    @Test
    public void groupBroadcastsReachOtherMembersAndRepeatsAreDropped() throws Exception {
        Peer peer = new Peer("p3");
        login("c3");
        net.joinGroup("g1", cb);
        // The peer joins g1 with a type-2 frame, so it is a member before the broadcast.
        peer.send("{\"_cid\":\"j\",\"type\":2,\"groupid\":\"g1\"}");
        await(() -> replies.size() == 1);
        assertEquals(0, replies.get(0).getInt("sendStatus"));

        net.broadcastMsg("g1", "hello group", cb);
        await(() -> replies.size() == 2);
        assertEquals(0, replies.get(1).getInt("sendStatus"));
        JSONObject got = peer.readPushed();
        // A group message reaches other members as typemsg 4, with its groupId.
        assertEquals(4, got.getInt("typemsg"));
        assertEquals("g1", got.getString("groupId"));
        assertEquals("hello group", got.getString("text"));

        peer.send("{\"_cid\":\"b\",\"type\":4,\"groupid\":\"g1\",\"text\":\"hi app\"}");
        await(() -> messages().size() == 1);
        assertEquals("hi app", messages().get(0).getString("data"));
        // The emitted cid is the server's id for the message. The module acks it once, and after
        // the server resends it a second ack arrives. The final count of 1 shows the repeat was
        // not emitted again.
        final long sid = Long.parseLong(messages().get(0).getString("cid"));
        await(() -> server.acks(sid) == 1);
        server.resend(sid);
        await(() -> server.acks(sid) == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages().size());
    }

    @Test
    public void droppedLinkReconnectsAndDestInitEndsTheSession() throws Exception {
        login("c5");
        // Dropping the link first yields a -1 status.
        server.dropAll();
        await(() -> statuses().contains(-1));
        // A status 0 after the first -1 shows the module reconnected by itself.
        await(() -> statuses().lastIndexOf(0) > statuses().indexOf(-1));

        net.destInit();
        awaitIdle();
        // Clears the old session's events so its status 0 cannot satisfy the new login's wait.
        ctx.jsCalls.clear();
        login("c5b");
        net.getConnetStatus(cb);
        assertEquals(4, replies.get(0).getInt("status"));
    }

    @Test
    public void framesTwoInOneReadAndOneSplitOverReads() throws Exception {
        Peer peer = new Peer("p6");
        login("c6");
        StringBuilder big = new StringBuilder();
        // 500 appends of 10 characters give a 5000-character text.
        while (big.length() < 5000) {
            big.append("0123456789");
        }
        // Both frames go out in one write, so one read can hold two frames.
        peer.send("{\"_cid\":\"1\",\"type\":1,\"userid\":\"c6\",\"text\":\"one\"}",
                "{\"_cid\":\"2\",\"type\":1,\"userid\":\"c6\",\"text\":\"two\"}");
        await(() -> messages().size() == 2);
        peer.send("{\"_cid\":\"3\",\"type\":1,\"userid\":\"c6\",\"text\":\"" + big + "\"}");
        await(() -> messages().size() == 3);
        assertEquals("one", messages().get(0).getString("data"));
        assertEquals("two", messages().get(1).getString("data"));
        assertEquals(big.toString(), messages().get(2).getString("data"));
    }

    @Test
    public void framesCutAtTheEndOfAReadAreKept() throws Exception {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        net.init("c7");
        net.connect("127.0.0.1", ss.getLocalPort());
        Socket s = ss.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Skips the module's register frame by reading its length and then that many bytes.
        in.readFully(new byte[in.readUnsignedShort()]); // register
        // A type-3 frame with an empty body answers the registration, after which status 0 is
        // emitted.
        s.getOutputStream().write(frames(3, "{}"));
        await(() -> statuses().contains(0));
        byte[] b = frames(2, "{\"typemsg\":1,\"_sid\":1,\"text\":\"m1\"}",
                "{\"typemsg\":1,\"_sid\":2,\"text\":\"m2\"}", "{\"typemsg\":1,\"_sid\":3,\"text\":\"m3\"}");
        // reads: frame 1 and the start of 2; the end of 2 and the start of 3; the end of 3
        int n = b.length / 3;
        // The cuts fall at 0, 50, 90 and 120. The writes are frame 1 plus 10 bytes of frame 2,
        // then the rest of frame 2 plus 10 bytes of frame 3, then the rest of frame 3.
        int[] cuts = {0, n + 10, 2 * n + 10, b.length};
        for (int i = 1; i < cuts.length; i++) {
            s.getOutputStream().write(b, cuts[i - 1], cuts[i] - cuts[i - 1]);
            // Spaces the pieces out so they arrive apart.
            Thread.sleep(300);
        }
        await(() -> messages().size() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("m" + (i + 1), messages().get(i).getString("data"));
        }
        ss.close();
    }

    @Test
    public void destInitEndsTheHeartbeat() throws Exception {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        net.init("c8");
        net.connect("127.0.0.1", ss.getLocalPort());
        ss.accept();
        // Waits for the first connection to report 0 before ending it.
        await(() -> NetConnect.getInstance(null).getConnectStatus() == 0);
        net.destInit();
        ss.setSoTimeout(17000); // a heartbeat left running reconnects within 16 s
        try {
            // Any connect after destInit would be accepted here, so the timeout is the passing
            // outcome.
            ss.accept();
            fail("reconnected after destInit");
        } catch (SocketTimeoutException e) {
        }
        ss.close();
    }

    @Test
    public void aFailedFirstConnectIsReportedAndRetried() throws Exception {
        int port = server.getPort();
        // The first connect meets a closed port and must report -1.
        server.close();
        net.init("c9");
        net.connect("127.0.0.1", port);
        await(() -> statuses().contains(-1));
        // A new server on the same port lets the retry succeed, and status 0 follows.
        server = new ChatServer(port).start();
        await(() -> statuses().contains(0));
    }

    @Test
    public void aTextPastTheLengthFieldIsRefusedAndTheLinkKeepsWorking() throws Exception {
        login("c10");
        // 70000 characters do not fit the 2-byte length. That send gets no reply, so the first
        // reply is the small message's ack.
        net.sendMsg("x", new String(new char[70000]).replace('\0', 'a'), cb);
        net.sendMsg("x", "small", cb);
        await(() -> replies.size() == 1);
        assertEquals(0, replies.get(0).getInt("sendStatus"));
    }

    private void login(String uid) throws Exception {
        net.init(uid);
        net.connect("127.0.0.1", server.getPort());
        // Status 0 is what login waits for before returning.
        await(() -> statuses().contains(0));
    }

    /** Lets the ended session's reader finish (it sets IDLE last) before a new one starts. */
    private void awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5 s without failing, and lets tearDown go on to close the server.
        while (NetConnect.getInstance(null).getConnetStatus() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private List<Integer> statuses() {
        List<Integer> r = new ArrayList<Integer>();
        // Statuses in the order they were emitted, so tests can compare their positions.
        for (ReadableMap m : events("NetStatusEvent")) {
            r.add(m.getInt("status"));
        }
        return r;
    }

    private List<ReadableMap> messages() {
        return events("MessageEvent");
    }

    private List<ReadableMap> events(String name) {
        List<ReadableMap> r = new ArrayList<ReadableMap>();
        for (Object[] c : ctx.jsCalls) {
            if ("emit".equals(c[0]) && name.equals(c[1])) {
                r.add((ReadableMap) c[2]);
            }
        }
        return r;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        await(done, true);
    }

    private static void await(Callable<Boolean> done, boolean idle) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            // Fails the test once the 30 s budget is spent.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Tests that must keep a reply waiting on the looper pass false.
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static byte[] frames(int type, String... jsons) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String json : jsons) {
            byte[] b = json.getBytes("UTF-8");
            // The `(byte)` casts keep the low 8 bits of the length. For body "{}" the header is 0,
            // 6, 0, 0, 0, type.
            out.write(new byte[] {(byte) ((b.length + 4) >> 8), (byte) (b.length + 4), 0, 0, 0, (byte) type});
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Another user: a plain socket speaking the frames. */
    private class Peer {
        private final Socket socket;
        private final DataInputStream in;

        Peer(String uid) throws IOException {
            socket = new Socket("127.0.0.1", server.getPort());
            // The 30 s timeout makes a missing frame fail the read instead of hanging.
            socket.setSoTimeout(30000);
            in = new DataInputStream(socket.getInputStream());
            // Registers as uid with a type-3 frame, then reads and discards the server's answer.
            write(3, "{\"userid\":\"" + uid + "\",\"_cid\":\"r\"}");
            in.readFully(new byte[in.readUnsignedShort()]);
        }

        void send(String... messages) throws IOException {
            write(2, messages);
        }

        /** All frames in one write. */
        private void write(int type, String... jsons) throws IOException {
            socket.getOutputStream().write(frames(type, jsons));
        }

        /** The next frame routed to this user (acks of its own messages skipped). */
        JSONObject readPushed() throws Exception {
            for (;;) {
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                // The JSON starts after the three zero bytes and the type byte. Frames without
                // typemsg are skipped.
                JSONObject o = new JSONObject(new String(b, 4, b.length - 4, "UTF-8"));
                if (o.has("typemsg")) {
                    return o;
                }
            }
        }
    }
}
