package com.sollanex.tkb.btjar.utils;

import android.util.Log;

/**
 * Log shortcuts under the library's tag.
 */
public class L {
	private static final String TAG = "btjar";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag == null || tag.length() == 0 ? TAG : tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
