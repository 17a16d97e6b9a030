package com.sollanex.tkb.btjar.example;

import android.app.Activity;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;
import com.sollanex.tkb.btjar.utils.AppContextUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Start of the btjar reader library's example: scans for the stand-in ZR reader, connects to it
 * over BLE and sends an APDU to its CPU card through BlueToothHelper, the way the plug-in does.
 */
@RunWith(RobolectricTestRunner.class)
public class BtjarExample {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(BtjarExample.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void scanConnectAndSendApdu() throws Exception {
		ZrReaderPeer.prepareHost();
		ZrReaderPeer reader = new ZrReaderPeer("8C:DE:52:00:12:34", true, new ZrCard(ZrCard.CPU));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContextUtil.init(activity);

		final List<ScanDeviceBean> found = new ArrayList<>();
		final boolean[] linked = {false};
		BlueToothHelper helper = BlueToothHelper.getInstrance().build(activity, new IScanBlueTooth() {
			public void scanBlueTooth(List<ScanDeviceBean> devs, ScanDeviceBean dev, BTException e) {
				if (dev != null) found.add(dev);
			}

			public void scanTimeCallBack(int runTime) {
			}
		}, new IConnectCallBack() {
			public void gattConnect(ScanDeviceBean dev) {
				linked[0] = true;
			}

			public void gattDisconnect(ScanDeviceBean dev) {
				linked[0] = false;
			}

			public void connectError(BTException e) {
			}

			public void devBondNone(ScanDeviceBean dev) {
			}

			public void devBonding(ScanDeviceBean dev) {
			}

			public void devBonded(ScanDeviceBean dev) {
			}

			public void writeDescriptorStatus(boolean isSuccess) {
			}
		});

		helper.scan(10);
		ZrReaderPeer.await(() -> helper.getScanTime() < 10, 2000);
		reader.advertise();
		ZrReaderPeer.await(() -> !found.isEmpty(), 2000);
		ScanDeviceBean dev = found.get(0);
		System.out.println("found " + dev.getDevice().getName() + " " + dev.getDevice().getAddress());
		helper.stopScan();

		helper.connect(dev);
		ZrReaderPeer.await(() -> linked[0], 5000);
		System.out.println("connected: " + helper.isConnected() + ", reader version " + helper.getDevVer());
		System.out.println("select DF01 -> " + helper.sendApdu("6f00A4000002DF01", 3000, false));
		System.out.println("card number -> " + helper.sendApdu("6f00B08A0C08", 3000, false));

		helper.disConnected();
		ZrReaderPeer.await(() -> !linked[0], 5000);
		System.out.println("disconnected: connected=" + helper.isConnected());
	}
}
