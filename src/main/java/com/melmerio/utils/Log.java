package com.melmerio.utils;

/** The SDK's debug log, written to the Android log under the tag "melmerio". */
public class Log {
	public static void writeLog(String msg) {
		android.util.Log.i("melmerio", msg);
	}
}
