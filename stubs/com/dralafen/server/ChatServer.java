/*
 * Stand-in for the app's own chat server (which can't be had), written from NetConnect's side of
 * the wire: a TCP server on this machine speaking its frames (2-byte big-endian length of
 * type+payload, 4-byte big-endian type, UTF-8 JSON; types 1 ping, 2 message, 3 register).
 * Start on its own: java -cp target/classes com.dralafen.server.ChatServer 9000
 */
package com.dralafen.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

    public static final int PING_TYPE = 1;
    public static final int MESSAGE_TYPE = 2;
    public static final int REGISTER_TYPE = 3;

    private final ServerSocket serverSocket;
    private final List<Conn> conns = new ArrayList<Conn>();
    /** userid to its latest registered connection */
    private final Map<String, Conn> users = new HashMap<String, Conn>();
    /** groupid to the userids that joined it (kept across reconnects) */
    private final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
    /** _sid to the routed message and its receivers, for a redelivery */
    private final Map<Long, Object[]> delivered = new HashMap<Long, Object[]>();
    /** _sid to the number of type-16 acknowledgements taken */
    private final Map<Long, Integer> acks = new HashMap<Long, Integer>();
    private long nextSid = 1;

    /** Binds 127.0.0.1:port (0 picks a free port, see getPort). */
    public ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts in a background (daemon) thread. */
    public ChatServer start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "ChatServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Accepts connections until close(). */
    public void serve() {
        while (!serverSocket.isClosed()) {
            try {
                final Conn c = new Conn(serverSocket.accept());
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.read();
                    }
                }, "ChatServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Drops every client link; the server keeps listening. */
    public void dropAll() {
        for (Conn c : links()) {
            c.close();
        }
    }

    /** Stops listening and drops every link. */
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        dropAll();
    }

    /** Number of type-16 acknowledgements taken for a routed message. */
    public synchronized int acks(long sid) {
        Integer n = acks.get(sid);
        return n == null ? 0 : n;
    }

    /** Sends a routed message again to its connected receivers, as after a missed acknowledgement. */
    public void resend(long sid) {
        Object[] d;
        synchronized (this) {
            d = delivered.get(sid);
        }
        if (d != null) {
            for (Object to : (List<?>) d[1]) {
                send((String) to, MESSAGE_TYPE, (String) d[0]);
            }
            flushAll();
        }
    }

    private void send(String userid, int type, String json) {
        Conn c;
        synchronized (this) {
            c = users.get(userid);
        }
        if (c != null) {
            c.queue(type, json);
        }
    }

    private void flushAll() {
        for (Conn c : links()) {
            c.flush();
        }
    }

    /** A copy of the open links, to act on outside the lock. */
    private synchronized List<Conn> links() {
        return new ArrayList<Conn>(conns);
    }

    private void onFrame(Conn c, int type, String payload) {
        if (type == PING_TYPE) {
            c.queue(PING_TYPE, "");
            return;
        }
        Map<String, Object> m = parse(payload);
        if (type == REGISTER_TYPE) {
            String uid = str(m.get("userid"));
            synchronized (this) {
                c.userid = uid;
                users.put(uid, c);
            }
            c.queue(REGISTER_TYPE, "{\"_cid\":" + quote(str(m.get("_cid"))) + ",\"userid\":" + quote(uid) + "}");
            return;
        }
        if (type != MESSAGE_TYPE) {
            return;
        }
        int msgType = m.get("type") instanceof Long ? ((Long) m.get("type")).intValue() : 0;
        if (msgType == 16) {
            if (m.get("_sid") instanceof Long) {
                synchronized (this) {
                    Long sid = (Long) m.get("_sid");
                    acks.put(sid, acks(sid) + 1);
                }
            }
            return;
        }
        if (m.get("_cid") != null) {
            c.queue(MESSAGE_TYPE, "{\"_cid\":" + quote(str(m.get("_cid"))) + ",\"_st\":" + System.currentTimeMillis() + "}");
        }
        String groupid = str(m.get("groupid"));
        List<String> to = new ArrayList<String>();
        synchronized (this) {
            if (msgType == 1) {
                to.add(str(m.get("userid")));
            } else if (msgType == 2) {
                Set<String> g = groups.get(groupid);
                if (g == null) {
                    g = new LinkedHashSet<String>();
                    groups.put(groupid, g);
                }
                g.add(c.userid);
            } else if (msgType == 4 && groups.containsKey(groupid)) {
                for (String u : groups.get(groupid)) {
                    if (!u.equals(c.userid)) {
                        to.add(u);
                    }
                }
            }
        }
        if (msgType == 1 || msgType == 4) {
            long sid;
            synchronized (this) {
                sid = nextSid++;
            }
            String json = "{\"typemsg\":" + msgType + ",\"_sid\":" + sid + ",\"_st\":" + System.currentTimeMillis()
                    + (msgType == 4 ? ",\"groupId\":" + quote(groupid) : "")
                    + ",\"text\":" + quote(str(m.get("text"))) + "}";
            synchronized (this) {
                delivered.put(sid, new Object[] {json, to});
            }
            for (String u : to) {
                send(u, MESSAGE_TYPE, json);
            }
        }
    }

    private class Conn {
        final Socket socket;
        String userid = "";
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Conn(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                for (;;) {
                    int len = in.readUnsignedShort();
                    int type = in.readInt();
                    byte[] b = new byte[len - 4];
                    in.readFully(b);
                    onFrame(this, type, new String(b, "UTF-8"));
                    // Replies to what one read brought are written together, one write per link.
                    if (in.available() == 0) {
                        flushAll();
                    }
                }
            } catch (IOException e) {
                // link gone
            } catch (RuntimeException e) {
                // not a frame this server understands: drop the link
            }
            close();
        }

        synchronized void queue(int type, String json) {
            try {
                byte[] b = json.getBytes("UTF-8");
                int len = b.length + 4;
                pending.write(len >> 8);
                pending.write(len);
                pending.write(type >> 24);
                pending.write(type >> 16);
                pending.write(type >> 8);
                pending.write(type);
                pending.write(b);
            } catch (IOException e) {
            }
        }

        synchronized void flush() {
            if (pending.size() > 0) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(pending.toByteArray());
                    out.flush();
                } catch (IOException e) {
                }
                pending.reset();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (ChatServer.this) {
                conns.remove(this);
                if (users.get(userid) == this) {
                    users.remove(userid);
                }
            }
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** Writes a JSON string literal. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /**
     * Reads the flat JSON objects NetConnect writes: string, number, true, false and null values.
     * Whole numbers come back as Long.
     */
    static Map<String, Object> parse(String s) {
        Map<String, Object> m = new HashMap<String, Object>();
        int[] p = {0};
        expect(s, p, '{');
        if (peek(s, p) == '}') {
            return m;
        }
        for (;;) {
            String key = string(s, p);
            expect(s, p, ':');
            Object value;
            char c = peek(s, p);
            if (c == '"') {
                value = string(s, p);
            } else {
                int start = p[0];
                while (p[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(p[0])) < 0) {
                    p[0]++;
                }
                String w = s.substring(start, p[0]);
                if (w.equals("true") || w.equals("false")) {
                    value = Boolean.valueOf(w);
                } else if (w.equals("null")) {
                    value = null;
                } else if (w.matches("-?\\d+")) {
                    value = Long.valueOf(w);
                } else {
                    value = Double.valueOf(w);
                }
            }
            m.put(key, value);
            if (peek(s, p) == ',') {
                p[0]++;
                continue;
            }
            expect(s, p, '}');
            return m;
        }
    }

    private static char peek(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
        return s.charAt(p[0]);
    }

    private static void expect(String s, int[] p, char c) {
        if (peek(s, p) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + p[0]);
        }
        p[0]++;
    }

    private static String string(String s, int[] p) {
        expect(s, p, '"');
        StringBuilder b = new StringBuilder();
        for (;;) {
            char c = s.charAt(p[0]++);
            if (c == '"') {
                return b.toString();
            }
            if (c == '\\') {
                c = s.charAt(p[0]++);
                if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                    p[0] += 4;
                } else {
                    b.append("bfnrt".indexOf(c) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(c)) : c);
                }
            } else {
                b.append(c);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(Integer.parseInt(args[0]));
        System.out.println("ChatServer listening on 127.0.0.1:" + server.getPort());
        server.serve();
    }
}
