package com.example.a90apiservicestest;

import static com.example.a90apiservicestest.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerio.appsdk.client.FingerHandler;
import com.melmerio.appsdk.client.SdkApi;
import com.zrhsh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FingerActivityTest {
	private final FingerHandler sensor = SdkApi.getInstance().getFingerHandler();
	private ActivityController<FingerActivity> controller;
	private FingerActivity activity;
	private TextView log;

	@Before
	public void open() throws Exception {
		controller = Robolectric.buildActivity(FingerActivity.class).setup();
		activity = controller.get();
		log = activity.findViewById(R.id.tv_log);
		click(R.id.btn_delete_all, "finger delete all finger :success");
	}

	private void click(int id, final String expected) throws Exception {
		final int before = log.getText().length();
		activity.findViewById(id).performClick();
		assertTrue(log.getText().toString(), await(() -> log.getText().toString().substring(before).contains(expected), 10000));
	}

	private void enroll(int finger) throws Exception {
		sensor.placeFinger(finger);
		click(R.id.btn_enroll, "entry index 0 finger success");
	}

	@Test
	public void resumeOpensTheModuleAndPauseClosesIt() {
		assertTrue(log.getText().toString().contains("finger open :success"));
		controller.pause();
		assertTrue(log.getText().toString().endsWith("finger close :success"));
	}

	@Test
	public void enrolledFingerIsCountedAndFoundByBothVerifications() throws Exception {
		click(R.id.btn_next_empty_id, "finger next emptyID:0");
		enroll(2);
		click(R.id.btn_count, "finger count :1");
		click(R.id.btn_verify_all, "search finger :0");
		click(R.id.btn_verify, "search index 0 finger :success");
		sensor.placeFinger(3);
		click(R.id.btn_verify,
				"search index 0 finger :error code:" + FingerHandler.ERR_NO_MATCH);
	}

	@Test
	public void deleteTakesTheIdFromTheDialogAndRefusesAnEmptyId() throws Exception {
		enroll(1);
		for (String text : new String[]{"0", ""}) {
			activity.findViewById(R.id.btn_delete).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_finger_id)).setText(text);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(log.getText().toString().contains("finger delete finger id 0 :success"));
		assertTrue(log.getText().toString().contains("finger delete finger id  :invalid id"));
		click(R.id.btn_count, "finger count :0");
	}

	@Test
	public void grabbedImageIsShown() throws Exception {
		sensor.placeFinger(5);
		click(R.id.btn_grab_image, "finger up image time");
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_finger_image)).getDrawable()).getBitmap();
		assertEquals(FingerHandler.W, shown.getWidth());
		assertEquals(FingerHandler.H, shown.getHeight());
	}

	@Test
	public void grabOnAClosedModuleReportsTheFailedUpload() throws Exception {
		click(R.id.btn_close, "finger close :success");
		click(R.id.btn_grab_image, "finger up Img failed");
	}

	@Test
	public void updateButtonsReportAMissingFirmwareFile() throws Exception {
		click(R.id.btn_straight_update, "error:bin file is not exist");
		click(R.id.btn_update, "error:bin file is not exist");
	}
}
