package com.sollanex.tkb.btjar.utils;

/**
 * Hex text and byte conversions for reader commands. Hex text is written in lower case, because
 * follow-up BLE packets are recognised by their leading "c".
 */
public class ByteUtil {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String hexToStr(byte[] b) {
		if (b == null) {
			return null;
		}
		return hexToStr(b, 0, b.length);
	}

	/**
	 * Hex text of len bytes from offset off.
	 */
	public static String hexToStr(byte[] b, int off, int len) {
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(DIGITS[(b[i] >> 4) & 0x0f]).append(DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Bytes of a hex text, or null for null, an odd length or a character that is not hex.
	 */
	public static byte[] hexStr2Byte(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * The low len bytes of value, most significant first.
	 */
	public static byte[] intToHex(int value, int len) {
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	/**
	 * len bytes from off read as an unsigned number, most significant first.
	 */
	public static int hexToInt(byte[] b, int off, int len) {
		int value = 0;
		for (int i = off; i < off + len; i++) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	/**
	 * The parts joined in order, or null when any part is null.
	 */
	public static byte[] bytePlus(byte[]... parts) {
		int len = 0;
		for (byte[] part : parts) {
			if (part == null) {
				return null;
			}
			len += part.length;
		}
		byte[] b = new byte[len];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, b, pos, part.length);
			pos += part.length;
		}
		return b;
	}

	/**
	 * Hex text of the low len bytes of value, least significant first.
	 */
	public static String intToRevHexString(int value, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) value;
			value >>= 8;
		}
		return hexToStr(b);
	}
}
