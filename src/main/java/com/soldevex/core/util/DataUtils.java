/*
 * Converts between an int and its 4 bytes, most significant byte first.
 */
package com.soldevex.core.util;

/**
 * Numbers of the socket frames: 4 bytes, big-endian.
 */
public class DataUtils {

	public static byte[] int2byte(int value) {
		// Example: 258 becomes {0, 0, 1, 2}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int byte2int(byte[] bytes) {
		// The `& 0xff` masks stop a negative byte from sign-extending over the higher bits.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
