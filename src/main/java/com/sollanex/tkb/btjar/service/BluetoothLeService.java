package com.sollanex.tkb.btjar.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.helper.ble.BleServiceHelper;
import com.sollanex.tkb.btjar.utils.BleUtil;
import com.sollanex.tkb.btjar.utils.ByteUtil;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Keeps the GATT link to the reader for BlueToothBleHelper. It broadcasts the link changes that
 * BlueToothBleHelper listens for, turns on the reader's notifications once its services are
 * known, and hands every notification to BleServiceHelper, which collects the reply packets.
 */
public class BluetoothLeService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	/** Client characteristic configuration descriptor. */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BleServiceHelper bleHelper;
	private IConnectCallBack connectCallBack;
	/** Notifying characteristics still to be turned on; GATT takes one descriptor write at a time. */
	private final ArrayDeque<BluetoothGattCharacteristic> pendingNotifications = new ArrayDeque<BluetoothGattCharacteristic>();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		bleHelper = BleServiceHelper.getInstrance(getApplicationContext());
		return bleHelper.initialize();
	}

	public boolean connect(String address, IConnectCallBack callBack) {
		connectCallBack = callBack;
		return bleHelper.connect(address, mGattCallback);
	}

	public void disconnect() {
		bleHelper.disconnect();
	}

	public void close() {
		if (bleHelper != null) {
			bleHelper.close();
		}
	}

	public void setCharacteristicNofication(String serviceUUID, String characteristicUUID) {
		BluetoothGatt gatt = bleHelper.mBluetoothGatt;
		BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
		if (service != null) {
			enableNotification(gatt, service.getCharacteristic(UUID.fromString(characteristicUUID)));
		}
	}

	/** Returns whether a descriptor write was started. */
	private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(descriptor);
		}
		return false;
	}

	private void enableNextNotification(BluetoothGatt gatt) {
		BluetoothGattCharacteristic c;
		while ((c = pendingNotifications.poll()) != null) {
			if (enableNotification(gatt, c)) {
				return;
			}
		}
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			broadcast(ACTION_GATT_SERVICES_DISCOVERED);
			// The reader answers on the notifying characteristics of its command service; each is
			// turned on after the previous descriptor write has completed.
			BluetoothGattService service = gatt.getService(UUID.fromString(BleUtil.writeServiceUUID));
			pendingNotifications.clear();
			if (service != null) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						pendingNotifications.add(c);
					}
				}
			}
			enableNextNotification(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (connectCallBack != null) {
				connectCallBack.writeDescriptorStatus(status == BluetoothGatt.GATT_SUCCESS);
			}
			enableNextNotification(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			bleHelper.read(characteristic);
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, ByteUtil.hexToStr(characteristic.getValue()));
			sendBroadcast(intent);
		}
	};
}
