package com.sollanex.tkb.btjar.utils;

import java.util.Arrays;

public class MyHelper {

	public static void sleep_ms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sets the first len bytes of buf to value.
	 */
	public static void memset(byte[] buf, byte value, int len) {
		Arrays.fill(buf, 0, len, value);
	}
}
