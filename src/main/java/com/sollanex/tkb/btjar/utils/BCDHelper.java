package com.sollanex.tkb.btjar.utils;

public class BCDHelper {

	/**
	 * Hex text of the bytes from off up to the digit position end (two digits a byte), so
	 * bcdToString(b, 4, count * 2) gives bytes 4 to count - 1.
	 */
	public static String bcdToString(byte[] b, int off, int end) {
		return ByteUtil.hexToStr(b, off, end / 2 - off);
	}
}
