package com.sollanex.tkb.btjar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.sollanex.tkb.btjar.ReaderRig;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.peer.ShadowReaderSocket;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlueToothHelperTest {

	@Test
	public void scanFindsTheReaderAndEndsAfterItsTime() {
		ReaderRig rig = new ReaderRig();
		ScanDeviceBean dev = rig.scanFor(ReaderRig.reader(true, ZrCard.CPU));
		assertEquals(ZrReaderPeer.NAME, dev.getDevice().getName());
		assertTrue(dev.isBle());

		rig.found.clear();
		rig.helper.scan(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, rig.secondsLeft);
		assertEquals(0, rig.helper.getScanTime());
		assertTrue(rig.found.isEmpty());
	}

	@Test
	public void scanWithoutBleReportsError1000() {
		ReaderRig rig = new ReaderRig();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		rig.helper.scan(10);
		ZrReaderPeer.await(() -> rig.scanError != null, 2000);
		assertEquals(1000, rig.scanError.getmErrorCode());
	}

	@Test
	public void connectsDisconnectsAndReconnectsOnce() {
		ReaderRig rig = new ReaderRig();
		ZrReaderPeer reader = rig.connected(ZrCard.CPU);
		assertTrue(rig.helper.isConnected());
		assertEquals(reader.device.getAddress(), rig.helper.getConnectedDev().getDevice().getAddress());
		ZrReaderPeer.await(() -> rig.events.contains("notify true"), 2000);

		rig.helper.disConnected();
		ZrReaderPeer.await(() -> rig.events.contains("disconnect"), 2000);
		assertFalse(rig.helper.isConnected());

		rig.helper.connect(rig.found.get(0));
		ZrReaderPeer.await(() -> rig.count("connect") == 2, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, rig.count("connect"));
		assertTrue(rig.helper.isConnected());
	}

	@Test
	public void sendApduReturnsTheCardReplyAndReaderVersion() throws Exception {
		ReaderRig rig = new ReaderRig();
		rig.connected(ZrCard.CPU);
		assertEquals("5a52312e3033", rig.helper.getDevVer());
		assertEquals("9000", rig.helper.sendApdu("6f00A4000002DF01", 3000, false));
		assertEquals(ZrCard.CARD_NO + "9000", rig.helper.sendApdu("6f00B08A0C08", 3000, false));
	}

	@Test
	public void longRepliesArriveInSeveralPackets() throws Exception {
		ReaderRig rig = new ReaderRig();
		ZrReaderPeer reader = rig.connected(ZrCard.CPU);
		String file = com.sollanex.tkb.btjar.utils.ByteUtil.hexToStr(reader.card.files.get(0x0a));
		assertEquals(file + "9000", rig.helper.sendApdu("6f00B08A0040", 3000, false));
	}

	@Test
	public void errorsBecomeCardExceptions() throws Exception {
		ReaderRig rig = new ReaderRig();
		expectCode("9999", () -> rig.helper.sendApdu("73", 2000, true));
		ZrReaderPeer reader = rig.connected(ZrCard.CPU);
		expectCode("6a82", () -> rig.helper.sendApdu("6f00A4000002DF02", 3000, false));
		expectCode("6d00", () -> rig.helper.sendApdu("01", 3000, false));
		reader.muted = true;
		expectCode("9999", () -> rig.helper.sendApdu("73", 1000, true));
	}

	@Test
	public void m1BlocksNeedTheSectorKey() throws Exception {
		ReaderRig rig = new ReaderRig();
		rig.connected(ZrCard.CPU);
		String data = "00112233445566778899aabbccddeeff";
		assertTrue(rig.helper.AuthM1Block(5, 0x60, "FFFFFFFFFFFF"));
		assertTrue(rig.helper.writeM1Block(5, data));
		assertEquals(data, rig.helper.readM1Block(5));
		expectCode("6982", () -> rig.helper.readM1Block(8));
		expectCode("6300", () -> rig.helper.AuthM1Block(8, 0x60, "A0A1A2A3A4A5"));
	}

	@Test
	@Config(shadows = ShadowReaderSocket.class)
	public void classicReaderTalksOverSpp() throws Exception {
		ReaderRig rig = new ReaderRig();
		ZrReaderPeer reader = ReaderRig.reader(false, ZrCard.CPU);
		rig.helper.connect(new ScanDeviceBean(reader.device));
		ZrReaderPeer.await(() -> rig.events.contains("connect"), 5000);
		assertTrue(rig.helper.isConnected());
		assertEquals("5a52312e3033", rig.helper.getDevVer());
		assertEquals(ZrCard.CARD_NO + "9000", rig.helper.sendApdu("6f00B08A0C08", 3000, false));
		expectCode("6a82", () -> rig.helper.sendApdu("6f00A4000002DF02", 3000, false));
	}

	@Test
	@Config(shadows = ShadowReaderSocket.class)
	public void classicConnectFailureIsReported() {
		ReaderRig rig = new ReaderRig();
		rig.helper.connect(new ScanDeviceBean(android.bluetooth.BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice("8C:DE:52:00:FF:FF")));
		ZrReaderPeer.await(() -> rig.events.contains("error null"), 5000);
		assertFalse(rig.helper.isConnected());
	}

	interface Call {
		Object run() throws Exception;
	}

	static void expectCode(String code, Call call) throws Exception {
		try {
			call.run();
			fail("no CardException " + code);
		} catch (CardException e) {
			assertEquals(code, e.getErrorCode().toLowerCase());
		}
	}
}
