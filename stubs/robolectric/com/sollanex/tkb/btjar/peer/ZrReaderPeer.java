package com.sollanex.tkb.btjar.peer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sollanex.tkb.btjar.utils.BleUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the ZR card reader as a Bluetooth device, on Robolectric's Bluetooth shadows. A
 * BLE reader advertises, accepts a GATT link, takes command packets on the write characteristic
 * of the command service and notifies the reply packets (20 bytes: a first packet led by the
 * number of follow-ups, follow-ups led by C0 + their index). A classic reader talks the same
 * frames over SPP, one frame led by 00 each way (see {@link ShadowReaderSocket}). The frames
 * are answered by the {@link ZrCard} in the slot. It also sets up the host side: Bluetooth on,
 * the BLE feature, and real bound services so that BluetoothLeService runs.
 */
public class ZrReaderPeer {
	public static final String NAME = "ZR-BT01";
	static final Map<String, ZrReaderPeer> PEERS = new ConcurrentHashMap<String, ZrReaderPeer>();
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	public ZrCard card;
	/** A muted reader takes commands and answers nothing. */
	public volatile boolean muted;
	private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "zr-reader");
		t.setDaemon(true);
		return t;
	});
	private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
	private int followUps, received;

	public static void prepareHost() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Runs the main looper until done holds, for at most ms milliseconds. */
	public static void await(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public ZrReaderPeer(String address, boolean ble, ZrCard card) {
		this.card = card;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(NAME);
		shadowOf(device).setType(ble ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
		if (ble) {
			shadowOf(device).setGattConnectionInterceptor(this::accept);
		}
		PEERS.put(address, this);
	}

	/** One advertisement, heard by every LE scan running on the host. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(device, -52, new byte[]{2, 1, 6});
		}
	}

	/** A host GATT client: offer the command service, then come up as connected. */
	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUtil.writeServiceUUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleUtil.writeCharacteristicUUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		BluetoothGattCallback host = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					ShadowBluetoothManager.reset();
				}
				host.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				host.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				host.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				host.onCharacteristicWrite(g, c, status);
				packet(c.getValue(), reply -> notifyPackets(g, host, notify, reply));
			}
		});
		air.execute(() -> {
			pause(20);
			BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			shadow.notifyConnection(device.getAddress());
		});
	}

	private synchronized void packet(byte[] p, java.util.function.Consumer<byte[]> answer) {
		if ((p[0] & 0xf0) == 0xc0) {
			received++;
		} else {
			inbound.reset();
			followUps = p[0] & 0x0f;
			received = 0;
		}
		inbound.write(p, 1, p.length - 1);
		if (received == followUps && !muted) {
			byte[] frame = inbound.toByteArray();
			air.execute(() -> answer.accept(card.handle(frame)));
		}
	}

	private void notifyPackets(BluetoothGatt gatt, BluetoothGattCallback host, BluetoothGattCharacteristic notify, byte[] reply) {
		int followUps = (reply.length - 1) / 19;
		for (int i = 0; i <= followUps; i++) {
			byte[] chunk = Arrays.copyOfRange(reply, i * 19, Math.min(reply.length, i * 19 + 19));
			notify.setValue(ZrCard.cat(new byte[]{(byte) (i == 0 ? followUps : 0xc0 | i)}, chunk));
			host.onCharacteristicChanged(gatt, notify);
		}
	}

	/** SPP: one frame led by 00 in, one reply led by 00 out, until the socket closes. */
	void serve(InputStream fromHost, OutputStream toHost) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			try {
				int n;
				while ((n = fromHost.read(buf)) > 0) {
					if (muted) continue;
					toHost.write(ZrCard.cat(new byte[1], card.handle(Arrays.copyOfRange(buf, 1, n))));
					toHost.flush();
				}
			} catch (Exception closed) {
				// the host closed the link
			}
		}, "zr-reader-spp");
		t.setDaemon(true);
		t.start();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
