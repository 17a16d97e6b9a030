package com.melmerio.utils;

import java.nio.charset.Charset;

/**
 * Hex and text conversions. Text goes through one encoding for the whole process, UTF-8 until
 * setEncoding changes it.
 */
public class CommonConvert {
	private static Charset encoding = Charset.forName("UTF-8");

	public static void setEncoding(String charsetName) {
		encoding = Charset.forName(charsetName);
	}

	/** "0A1b" gives {0x0A, 0x1B}; an odd last digit is dropped. */
	public static byte[] hexStringToByte(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	public static byte[] StringToBytes(String s) {
		return s.getBytes(encoding);
	}

	public static String BytesToString(byte[] b) {
		return new String(b, encoding);
	}

	/** The first two bytes, high byte first. */
	public static short bytesToShort(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}
}
