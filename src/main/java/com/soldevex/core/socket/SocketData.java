package com.soldevex.core.socket;

import com.soldevex.core.util.DataUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class SocketData {
	/**
	 * Payload cap of 10 * 1024 * 1024 = 10485760 bytes, checked on build, write and read.
	 */
	public final int LENGTH = 10 * 1024 * 1024;

	private int protocol;
	private byte[] data;
	private int length;

	public SocketData() {
	}

	public SocketData(int protocol, String msg) throws Exception {
		try {
			this.protocol = protocol;
			// Uses the platform default charset; a null msg leaves data null and length 0, which
			// passes the check.
			data = msg.getBytes();
			length = data.length;
		} catch (Exception e) {
		}
		if (length < 0 || length > LENGTH) {
			throw new Exception("data error");
		}
	}

	public SocketData(int protocol, byte[] msg, int len) throws Exception {
		this.protocol = protocol;
		data = new byte[len];
		length = len;
		if (length < 0 || length > LENGTH) {
			throw new Exception("data error");
		}
		// Copies the first len bytes; a msg shorter than len throws IndexOutOfBoundsException.
		System.arraycopy(msg, 0, data, 0, length);
	}

	// frame: 4-byte length (protocol + payload), 4-byte protocol, payload
	public void write(OutputStream os) throws Exception {
		byte[] pb = DataUtils.int2byte(protocol);
		if (length < 0 || length > LENGTH) {
			throw new Exception("data error");
		}
		// Example: a 5-byte payload gives dl = 9 and a 13-byte frame.
		int dl = pb.length + length;
		byte[] lb = DataUtils.int2byte(dl);
		byte[] db = new byte[dl + 4];
		System.arraycopy(lb, 0, db, 0, 4);
		System.arraycopy(pb, 0, db, 4, 4);
		// An empty payload, such as a heartbeat, writes only the 8 header bytes.
		if (length > 0) {
			System.arraycopy(data, 0, db, 8, length);
		}
		os.write(db, 0, db.length);
	}

	public void read(InputStream is) throws Exception {
		byte[] bl = new byte[4];
		int len = is.read(bl, 0, 4);
		if (len == -1) {
			throw new Exception("socket close");
		}
		long lastTime = System.currentTimeMillis();
		// A header split across reads waits for its other bytes, as the frame does below.
		len = fill(is, bl, len, lastTime);
		if (len == 4) {
			len = DataUtils.byte2int(bl);
			// The declared length includes the 4 protocol bytes; anything below 4 leaves the
			// fields unchanged.
			if (len >= 4) {
				if (len - 4 > LENGTH) {
					throw new Exception("data error");
				}
				byte[] raw = new byte[len];
				// The frame may be more than the receive buffer holds.
				fill(is, raw, 0, lastTime);
				byte[] pb = new byte[4];
				System.arraycopy(raw, 0, pb, 0, 4);
				protocol = DataUtils.byte2int(pb);
				length = raw.length - pb.length;
				data = new byte[length];
				System.arraycopy(raw, 4, data, 0, length);
			}
		}
	}

	/**
	 * Fills b from off to its end as the bytes arrive, polling while none is buffered, until about
	 * 15 s after start; returns b's length.
	 */
	private static int fill(InputStream is, byte[] b, int off, long start) throws Exception {
		while (off < b.length) {
			if (is.available() > 0) {
				off += is.read(b, off, b.length - off);
			} else if (System.currentTimeMillis() - start > 15000) {
				throw new Exception("socket read data error");
			} else {
				Thread.sleep(100);
			}
		}
		return off;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getDataString() {
		return new String(data, 0, length);
	}

}
