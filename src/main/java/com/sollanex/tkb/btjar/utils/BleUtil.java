package com.sollanex.tkb.btjar.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * State shared by the scan and BLE helpers: the devices found in the current scan, the reader's
 * GATT service and write characteristic, and the worker BleServiceHelper waits on.
 */
public class BleUtil {

	/** Worker of the exchange in progress. */
	public static ExecutorService service;

	/**
	 * The reader's command service and write characteristic. The reader notifies its replies on
	 * the other characteristics of this service. Apps set the values of their reader model.
	 */
	public static String writeServiceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String writeCharacteristicUUID = "0000fff2-0000-1000-8000-00805f9b34fb";

	/** Devices found since the scan started; filled on the UI thread, read by the scan callbacks. */
	public static List<ScanDeviceBean> devs = new CopyOnWriteArrayList<ScanDeviceBean>();

	/**
	 * Whether a device with the same address was found already in this scan.
	 */
	public static boolean isDevFinded(ScanDeviceBean dev) {
		for (ScanDeviceBean found : devs) {
			if (found.getDevice().getAddress().equals(dev.getDevice().getAddress())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBleDev(ScanDeviceBean dev) {
		int type = dev.getDevice().getType();
		return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
	}

	/** BLE scan results need the location permission from Android 6 on. */
	public static void mayRequestLocation(Activity activity) {
		requestMissing(activity, Manifest.permission.ACCESS_FINE_LOCATION, 1);
	}

	public static void verifyStoragePermissions(Activity activity) {
		requestMissing(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
	}

	private static void requestMissing(Activity activity, String permission, int requestCode) {
		if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{permission}, requestCode);
		}
	}

	public static boolean isGpsEnable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
