package com.sollanex.tkb.btjar.utils;

import android.os.Build;

public class Utils {

	public static int getSDK() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * An M1 key as the 12 hex digits (6 bytes) the reader takes: a shorter key is filled up with
	 * F, a longer one cut.
	 */
	public static String initM1Key(String pwd) {
		StringBuilder key = new StringBuilder(pwd == null ? "" : pwd);
		while (key.length() < 12) {
			key.append('F');
		}
		return key.substring(0, 12);
	}
}
