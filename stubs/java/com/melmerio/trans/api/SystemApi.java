// Stand-in for the system part of the vendor's A90 SDK (com.melmerio.trans.api.SystemApi): SDK
// start, versions, system information, the status bar / home / function key switches and the
// broadcasts of the terminal's base (its cradle). The device side (setBaseState) puts the
// terminal on or off its base; with base broadcasts on, each state goes out as the broadcast
// "com.melmerio.system.base.state" with the extra "state".
package com.melmerio.trans.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melmerio.appsdk.client.ISdkStatue;

public class SystemApi {
	public static final String BASE_STATE_ACTION = "com.melmerio.system.base.state";
	public static final String SDK_VERSION = "A90-SDK-1.0.0";
	private static Context context;
	private static String workDir;
	private static boolean baseBroadcast;
	private static String baseState = "offbase";
	private static final Bundle systemFunction = new Bundle();

	public static synchronized int SystemInit_Api(int mode, byte[] path, Context ctx) {
		context = ctx.getApplicationContext();
		workDir = new String(path);
		return 0;
	}

	public static int SystemInit_Api(int mode, byte[] path, Context ctx, ISdkStatue statue) {
		int ret = SystemInit_Api(mode, path, ctx);
		if (ret == 0) {
			statue.sdkInitSuccessed();
		} else {
			statue.sdkInitFailed();
		}
		return ret;
	}

	public static void Delay_Api(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static Object GetAllVersion_Api() {
		Bundle b = new Bundle();
		b.putString("sdk", SDK_VERSION);
		b.putString("firmware", Build.DISPLAY);
		b.putString("android", Build.VERSION.RELEASE);
		return b;
	}

	public static Bundle getSystemInform_Api(Context ctx) {
		Bundle b = new Bundle();
		b.putString("hardware", Build.HARDWARE);
		b.putString("model", Build.MODEL);
		b.putString("manufacturer", Build.MANUFACTURER);
		b.putString("sdkdir", workDir);
		return b;
	}

	/** Keys STATUSBARKEY, HOMEKEY and FUNCTIONKEY: true disables that key or bar. */
	public static synchronized void setSystemFunction(Bundle b) {
		systemFunction.putAll(b);
	}

	/** Device side: whether a key or bar is disabled. */
	public static synchronized boolean isDisabled(String key) {
		return systemFunction.getBoolean(key);
	}

	/** Turns the base broadcasts on or off; turning them on reports the present state at once. */
	public static synchronized void SetBaseBroadcast_Api(boolean on) {
		baseBroadcast = on;
		sendBaseState();
	}

	/** Device side: "onbase" or "offbase". */
	public static synchronized void setBaseState(String state) {
		baseState = state;
		sendBaseState();
	}

	private static void sendBaseState() {
		if (baseBroadcast && context != null) {
			context.sendBroadcast(new Intent(BASE_STATE_ACTION).putExtra("state", baseState));
		}
	}
}
