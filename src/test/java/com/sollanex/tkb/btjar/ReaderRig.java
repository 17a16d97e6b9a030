package com.sollanex.tkb.btjar;

import android.app.Activity;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;
import com.sollanex.tkb.btjar.utils.AppContextUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plug-in's side of the library for tests: an activity, BlueToothHelper built with recording
 * callbacks, and a stand-in reader to scan for and connect to.
 */
public class ReaderRig implements IScanBlueTooth, IConnectCallBack {
	private static int readers;
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<ScanDeviceBean> found = new CopyOnWriteArrayList<ScanDeviceBean>();
	public final BlueToothHelper helper;
	public BTException scanError;
	public int secondsLeft = -1;

	public ReaderRig() {
		ZrReaderPeer.prepareHost();
		// no link is up at the start, whatever an earlier test left
		ShadowBluetoothManager.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContextUtil.init(activity);
		helper = BlueToothHelper.getInstrance().build(activity, this, this);
		helper.disConnected();
	}

	/** A reader at an address of its own, so no link of an earlier test is reused. */
	public static ZrReaderPeer reader(boolean ble, int cardType) {
		return new ZrReaderPeer(String.format("8C:DE:52:00:00:%02X", ++readers), ble, new ZrCard(cardType));
	}

	public ScanDeviceBean scanFor(ZrReaderPeer reader) {
		helper.scan(10);
		ZrReaderPeer.await(() -> helper.getScanTime() < 10, 2000);
		reader.advertise();
		ZrReaderPeer.await(() -> !found.isEmpty(), 2000);
		helper.stopScan();
		return found.get(0);
	}

	/** Scans for the reader and connects to it over BLE. */
	public ZrReaderPeer connected(int cardType) {
		ZrReaderPeer reader = reader(true, cardType);
		helper.connect(scanFor(reader));
		ZrReaderPeer.await(() -> events.contains("connect"), 5000);
		return reader;
	}

	public long count(String event) {
		return events.stream().filter(event::equals).count();
	}

	public void scanBlueTooth(List<ScanDeviceBean> devs, ScanDeviceBean dev, BTException e) {
		if (dev != null) found.add(dev);
		if (e != null) scanError = e;
	}

	public void scanTimeCallBack(int runTime) {
		secondsLeft = runTime;
	}

	public void gattConnect(ScanDeviceBean dev) {
		events.add("connect");
	}

	public void gattDisconnect(ScanDeviceBean dev) {
		events.add("disconnect");
	}

	public void connectError(BTException e) {
		events.add("error " + (e == null ? null : e.getmErrorCode()));
	}

	public void devBondNone(ScanDeviceBean dev) {
	}

	public void devBonding(ScanDeviceBean dev) {
	}

	public void devBonded(ScanDeviceBean dev) {
	}

	public void writeDescriptorStatus(boolean isSuccess) {
		events.add("notify " + isSuccess);
	}
}
