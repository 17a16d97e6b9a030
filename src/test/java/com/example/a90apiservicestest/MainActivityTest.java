package com.example.a90apiservicestest;

import static com.example.a90apiservicestest.AppStart.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melmerio.trans.api.PedApi;
import com.melmerio.trans.api.PinpadApi;
import com.melmerio.trans.api.Rs232Api;
import com.melmerio.trans.api.SystemApi;
import com.melmerio.utils.CommonConvert;
import com.zrhsh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("melmerio")) {
			if (item.msg.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchStartsTheSdkWritesTheKeysOpensTheFingerScreenAndToastsTheBaseState() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(await(() -> PedApi.storedKey(1, 1) != null && ShadowToast.showedToast("offbase"), 10000));
		assertArrayEquals(CommonConvert.hexStringToByte("6F2A62CF498C0282AB903ED371564959"), PedApi.storedKey(0, 0));
		assertTrue(SystemApi.isDisabled("HOMEKEY"));
		assertTrue(ShadowToast.showedToast("basePort:openSuccess"));
		assertTrue(ShadowToast.showedToast("offbase"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FingerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pinButtonSwitchesTheHomeKeyAndWaitsForTheFirstPinThenAsksAgain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(await(() -> PedApi.storedKey(1, 1) != null, 10000));
		PedApi.typePin("1234");
		PedApi.typePin("12");
		main.findViewById(R.id.btn_pin).performClick();
		assertTrue(await(() -> logged("onEnter  "), 5000));
		assertTrue(await(() -> logged("onError  PIN length 2 not allowed"), 5000));
		assertEquals(1, MainActivity.pinDone);
		assertFalse(SystemApi.isDisabled("HOMEKEY"));
	}

	@Test
	public void pinButtonReturnsBeforeThePinIsTyped() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long start = System.currentTimeMillis();
		main.findViewById(R.id.btn_pin).performClick();
		assertTrue(System.currentTimeMillis() - start < 5000);
		PedApi.typePin("1234");
		PedApi.typePin("12");
		assertTrue(await(() -> logged("onError  PIN length 2 not allowed"), 5000));
	}

	@Test
	public void scanButtonToastsWhatTheScannerSendsOnCom2() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_scan).performClick();
		Rs232Api.PortSends_Api(2, "6901234567892".getBytes(), 13);
		assertTrue(await(() -> "base:6901234567892".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void initSerialCarriesThePinPadFramesOverTheChosenPort() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.initSerial(3);
		byte[] out = new byte[64];
		// The port is a loop-back, so the pad's answer is the request itself.
		int ret = PinpadApi.PPGetScanfEx_Api(1, 2, 3, out, 4, 12, 60000, '*', 2);
		assertEquals(1, ret);
		assertEquals(12, out[24]);
		assertEquals((byte) 60000, out[25]);
		assertEquals('*', out[29]);
	}
}
