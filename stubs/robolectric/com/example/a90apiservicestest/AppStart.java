// Start of the test app: the launcher under Robolectric (the host that stands in for the
// terminal's Android), on the com.melmerio stand-ins in stubs/java. It launches the app's launcher
// activity from the launcher intent, uses its two buttons and every button of the fingerprint
// screen it opens, and prints what happens.
package com.example.a90apiservicestest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerio.appsdk.client.SdkApi;
import com.melmerio.trans.api.PedApi;
import com.melmerio.trans.api.Rs232Api;
import com.melmerio.trans.api.SystemApi;
import com.zrhsh.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppStart.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	interface Check {
		boolean done();
	}

	/** Runs the main looper until check holds, for at most ms milliseconds. */
	static boolean await(Check check, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.done()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Like await, but a start that does not get there fails. */
	static void expect(Check check, long ms, String what) throws InterruptedException {
		if (!await(check, ms)) {
			throw new AssertionError("did not happen: " + what);
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launcher() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println(">> launcher intent: " + launch);
		Class<? extends MainActivity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
		MainActivity main = Robolectric.buildActivity(cls, launch).setup().get();
		expect(() -> PedApi.storedKey(1, 1) != null && ShadowToast.showedToast("offbase"), 10000, "keys written, base state toast");
		System.out.println(">> keys in the PED: " + (PedApi.storedKey(0, 0) != null) + ", " + (PedApi.storedKey(0, 1) != null) + ", " + (PedApi.storedKey(1, 1) != null));
		System.out.println(">> home key disabled: " + SystemApi.isDisabled("HOMEKEY"));
		for (String t : new String[]{"basePort:openSuccess", "offbase"}) {
			System.out.println(">> toast \"" + t + "\" shown: " + ShadowToast.showedToast(t));
		}
		SystemApi.setBaseState("onbase");
		expect(() -> "onbase".equals(toast()), 3000, "on-base toast");
		System.out.println(">> toast after the terminal is put on its base: " + toast());

		Button pin = main.findViewById(R.id.btn_pin);
		Button scan = main.findViewById(R.id.btn_scan);
		System.out.println(">> buttons: " + pin.getText() + " | " + scan.getText());
		PedApi.typePin("1234");
		PedApi.typePin("123456");
		System.out.println(">> click " + pin.getText() + " (PINs 1234 and 123456 typed on the PED)");
		pin.performClick();
		System.out.println(">> the click returned at once; home key disabled: " + SystemApi.isDisabled("HOMEKEY"));
		Thread.sleep(300);

		System.out.println(">> click " + scan.getText() + ", then the scanner sends 6901234567892 on COM2");
		scan.performClick();
		Rs232Api.PortSends_Api(2, "6901234567892".getBytes(), 13);
		expect(() -> "base:6901234567892".equals(toast()), 5000, "scanner toast");
		System.out.println(">> toast: " + toast());

		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println(">> started: " + next.getComponent().getClassName());
		ActivityController<FingerActivity> fc = Robolectric.buildActivity(FingerActivity.class, next).setup();
		FingerActivity finger = fc.get();
		TextView log = finger.findViewById(R.id.tv_log);
		ImageView image = finger.findViewById(R.id.iv_finger_image);
		SdkApi.getInstance().getFingerHandler().placeFinger(1);
		int[] ids = {R.id.btn_count, R.id.btn_next_empty_id,
				R.id.btn_enroll, R.id.btn_count,
				R.id.btn_verify_all, R.id.btn_verify,
				R.id.btn_grab_image, R.id.btn_straight_update,
				R.id.btn_update};
		String[] waitFor = {"finger count", "emptyID", "finger success", "finger count :1", "search finger", "search index 0",
				"finger up image time", "bin file", "bin file"};
		for (int i = 0; i < ids.length; i++) {
			Button b = finger.findViewById(ids[i]);
			int before = log.getText().length();
			b.performClick();
			final String w = waitFor[i];
			expect(() -> log.getText().toString().substring(before).contains(w), 10000, "log line " + w);
			System.out.println(">> clicked " + b.getText());
		}
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		System.out.println(">> image shown: " + shown.getWidth() + "x" + shown.getHeight());

		Button delete = finger.findViewById(R.id.btn_delete);
		for (String text : new String[]{"0", ""}) {
			delete.performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_finger_id)).setText(text);
			System.out.println(">> delete dialog \"" + shadowOf(dialog).getTitle() + "\" with \"" + text + "\"");
			try {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				System.out.println(">> the click threw " + e);
			}
		}
		finger.findViewById(R.id.btn_delete_all).performClick();
		fc.pause();
		System.out.println(">> fingerprint log:" + log.getText());
		System.out.println(">> done");
	}
}
