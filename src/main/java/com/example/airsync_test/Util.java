package com.example.airsync_test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Locale;

import com.google.protobuf.ByteString;

/**
 * Conversions between bytes, hex text, numbers and MAC addresses shared by all screens.
 */
public class Util {

	public static String byte2HexString(byte b) {
		return String.format("%02X", b & 0xff);
	}

	public static String byte2HexString(byte[] data) {
		return byteArray2HexString(data, data.length);
	}

	/** Hex text of the first len bytes, two upper-case digits a byte; hexString2Byte reads it back. */
	public static String byteArray2HexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			sb.append(byte2HexString(data[i]));
		}
		return sb.toString();
	}

	public static String ByteString2HexString(ByteString data) {
		return byteArray2HexString(data.toByteArray(), data.size());
	}

	/** The bytes as one unsigned big-endian number in lower-case hex, as Long.toHexString writes it. */
	public static String byteArray2String(byte[] data, int len) {
		byte[] part = new byte[Math.min(len, data.length)];
		System.arraycopy(data, 0, part, 0, part.length);
		return new BigInteger(1, part).toString(16);
	}

	public static String byte2String(byte[] data) {
		return new String(data);
	}

	public static int byte2ToInt(byte[] data) {
		return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
	}

	public static int byte3ToInt(byte[] data) {
		return ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
	}

	/** Hex text (white space ignored) to bytes; null when the text is not whole bytes of hex. */
	public static byte[] hexString2Byte(String hex) {
		String str = hex.replaceAll("\\s", "");
		if (str.length() % 2 != 0 || !str.matches("[0-9a-fA-F]*")) {
			return null;
		}
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static long hexString2Long(String hex) {
		return Long.parseLong(hex.replaceAll("[^0-9a-fA-F]", ""), 16);
	}

	/** "AA:BB:CC:DD:EE:FF" to its 48-bit value. */
	public static long macString2Long(String mac) {
		return hexString2Long(mac);
	}

	public static String long2MacString(long mac) {
		StringBuilder sb = new StringBuilder();
		for (int shift = 40; shift >= 0; shift -= 8) {
			sb.append(byte2HexString((byte) (mac >> shift)));
			if (shift > 0) {
				sb.append(':');
			}
		}
		return sb.toString().toUpperCase(Locale.US);
	}

	public static byte[] object2bytes(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object bytes2object(byte[] data) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
