/*
 * Sends hex command strings to a BLE card reader over one GATT characteristic, and turns the
 * notified replies into a result string or a CardException. initialize() must run before
 * connect(), which opens or reuses the single BluetoothGatt this singleton holds. write() calls
 * sendAPDU(), which splits the command into packets and writes them, then polls fields that read()
 * fills as reply packets arrive. write() then checks the business code and status bytes of the
 * joined reply. Every exchange shares those reply fields, so write() is synchronized and
 * sendAPDU() resets them first.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.sollanex.tkb.btjar.base.OperateCardBLEInterface;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.BleUtil;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
/**
 * @ClassName: BleServiceHelper
 * @Description: 蓝牙模块发送指令
 */
public class BleServiceHelper implements OperateCardBLEInterface {

	private static final String TAG = "BleServiceHelper";

	/**
	 * initialize() sets these; BlueToothBleHelper.isConnected reads mBluetoothManager directly.
	 */
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * The one open GATT link: connect() replaces it for a new address, and only close() sets it to
	 * null.
	 */
	public BluetoothGatt mBluetoothGatt;
	public String mBluetoothDeviceAddress;
	private static BleServiceHelper bleHelper;
	private Context mContext;
	ExecutorService service;
	private String resultBuffer = "";
	/**
	 * getStep counts the reply packets that arrived since the first packet of the current reply;
	 * read() compares it with reNum to find the last one.
	 */
	private volatile int getStep = 0;
	/**
	 * Once non-empty, returnValue ends the poll in sendAPDU: it holds a whole single-packet reply,
	 * a joined multi-packet reply, or "1003" when read() or the poll rejects the packets.
	 */
	private volatile String returnValue = "";
	private String returnBuffer = "";
	/**
	 * Packets of a multi-packet reply in arrival order: the first keeps its count prefix, and
	 * follow-ups lose their two-character prefix. It is synchronized because read() adds to it
	 * while the polling task iterates it.
	 */
	private final List<String> returnValues = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean readOver = false;
	private String APDU = "";
	/**
	 * The first byte of the request; a reply only counts when its second byte equals this plus
	 * one.
	 */
	private volatile int sendBusinessCode;//发送的业务编码
	private int recvBusinessCode;//收到的业务编码
	/**
	 * Follow-up packet count, taken from the first byte of the first reply packet.
	 */
	private volatile int reNum;

	/**
	 * @param context
	 * @Title:BleServiceHelper
	 * @Description:构造函数
	 */
	private BleServiceHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * @param context
	 * @return BleServiceHelper
	 * @Title: getInstrance
	 * @Description: 获取单例
	 */
	public static BleServiceHelper getInstrance(Context context) {
		// Double-checked singleton; only the context of the first call is kept, and later
		// arguments are ignored.
		if (bleHelper == null) {
			synchronized (BleServiceHelper.class) {
				if (bleHelper == null) {
					bleHelper = new BleServiceHelper(context);
				}
			}
		}
		return bleHelper;
	}

	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * @param address
	 * @return boolean
	 * @Title:connect
	 * @Description:连接蓝牙设备
	 */
	public boolean connect(final String address, BluetoothGattCallback callback) {
		// initialize() must have run first, or mBluetoothAdapter is still null.
		if (mBluetoothAdapter == null || address == null) {
			L.e(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			L.e(TAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			// For the same address with an existing link, it reconnects instead of opening a
			// second GATT client.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			L.e(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this.mContext, false, callback);
		L.e(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		// true only means connectGatt started the attempt; the outcome reaches callback later.
		return true;
	}

	/** 关闭蓝牙 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			L.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		L.e("mBluetoothGatt.disconnect()");
		mBluetoothGatt.disconnect();
	}

	/** APDU返回的SW12（末两字节）是否为9000 */
	public boolean getApduSw12(byte[] buffer) {
		if (buffer.length < 4) {
			return false;
		}
		int len = buffer.length;
		// Reads the last two bytes as a big-endian short, e.g. a reply ending 90 00 gives 0x9000;
		// buffers under four bytes are rejected before indexing.
		short sw = (short) ((((buffer[len - 2] << 8) & 0xFF00) | (buffer[len - 1] & 0x00FF)));
		if (sw == (short) 0x9000) {
			return true;
		}
		return false;
	}

	/**
	 * @param buffer
	 * @return boolean void
	 * @Title:getProtocolSw12
	 * @Description:判断协议返回的SW12（第3、4字节）是否为9000
	 */
	public boolean getProtocolSw12(byte[] buffer) {
		if (buffer.length < 4) {
			return false;
		}
		// Bytes 2 and 3 hold the protocol status, e.g. 00 03 90 00 passes and 00 03 12 34 fails.
		short sw = (short) ((((buffer[2] << 8) & 0xFF00) | (buffer[3] & 0x00FF)));
		if (sw == (short) 0x9000) {
			return true;
		}

		return false;
	}

	/**
	 * @param
	 * @return List<BluetoothGattService>
	 * @Title:getServices
	 * @Description:获得连接蓝牙的外围设备的可用服务列表
	 */
	public List<BluetoothGattService> getServices() {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.getServices();
		}
		return null;
	}

	/**
	 * @param
	 * @return boolean
	 * @Title:initialize
	 * @Description:初始化蓝牙设备
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				L.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			L.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * @param data
	 * @return boolean
	 * @Title: isApdu
	 * @Description:是否APDU
	 */
	public boolean isApdu(byte[] data) {
		if (data.length < 2) {
			return false;
		}
		// A request whose first byte is 0x6F takes the status-checking branch in write().
		if (data[0] == (byte) 0x6f) {
			return true;
		}
		return false;
	}

	@Override
	public String read(BluetoothGattCharacteristic characteristic) {
		String newDate = ByteUtil.hexToStr(characteristic.getValue());// 返回的数据

		L.e("RECV------>:" + newDate);

		if (newDate != null && newDate.length() >= 4) {
			byte[] businessCode = ByteUtil.hexStr2Byte(newDate);
			int busCode = ByteUtil.hexToInt(businessCode, 1, 1);
			// 首包：业务编码为发送编码+1，且高4位不是0xc（续包标记）
			if (busCode == (sendBusinessCode + 1)&& (businessCode[0] & 0xFF) >>> 4 != 12 ) {
				getStep = 0;
				reNum = ByteUtil.hexToInt(
						ByteUtil.hexStr2Byte(newDate),
						0, 1);
				if (reNum > 0) {
					returnValues.clear();
					returnValues.add(newDate);
				} else {
					returnValue = newDate;
				}
			} else {

				// A packet that is neither a first packet nor prefixed "c" marks the reply as
				// failed, but it is still appended below.
				if (!"c".equals(newDate.substring(0, 1))) {
					returnValue = "1003";
				}

				int stepReturn = Integer.parseInt(
						newDate.substring(1, 2), 16);

				// Every follow-up before the last must be full, two prefix characters plus 38 data
				// characters, so under 40 fails the reply.
				if (reNum > stepReturn) {
					if (newDate.length() < 40) {
						returnValue = "1003";
					}
				}

				newDate = newDate.substring(2, newDate.length());

				returnValues.add(newDate);
			}

		} else {
			returnValue = "1003";
		}
		// Trace with reNum 2: the first packet checks 2==0 and getStep becomes 1, "c1" checks 2==1
		// and makes it 2, and "c2" matches and sets readOver. A single-packet reply has reNum 0
		// and never sets readOver.
		if (reNum > 0 && reNum == getStep) {
			readOver = true;
		}
		getStep++;
		return newDate;
	}

	/**
	 * @param
	 * @return String
	 * @Title: sendAPDU
	 * @Description:分包发送指令并等待返回数据
	 */
	public String sendAPDU(final String inputAPDUstring, final int timeout,
			final boolean isUnvarnishedSend) throws CardException {
		// Clears state from the previous exchange; a leftover readOver or returnValue would end
		// this poll at once.
		getStep = 0;
		returnBuffer = "";
		returnValue = "";
		sendBusinessCode = 0;
		recvBusinessCode = 0;
		readOver = false;
		BleUtil.service = Executors.newFixedThreadPool(1);
		Future<BluetoothGattCharacteristic> future = BleUtil.service
				.submit(new Callable<BluetoothGattCharacteristic>() {

					@Override
					public BluetoothGattCharacteristic call() throws Exception {

						// Retries every 100 ms until the write service and characteristic exist;
						// the 10-second get below bounds this, and shutdownNow interrupts the
						// sleep.
						while (true) {
							try {
								return mBluetoothGatt
										.getService(
												UUID.fromString(BleUtil.writeServiceUUID))
										.getCharacteristic(
												UUID.fromString(BleUtil.writeCharacteristicUUID));
							} catch (Exception e) {
								e.printStackTrace();
								Thread.sleep(100);
							}
						}

					}
				});
		BluetoothGattCharacteristic bluetoothGattCharacteristic;

		try {
			bluetoothGattCharacteristic = future.get(10000,
					TimeUnit.MILLISECONDS);
		} catch (Exception e) {

			e.printStackTrace();
			throw new CardException("", "");
		} finally {
			BleUtil.service.shutdownNow();
		}

		if (bluetoothGattCharacteristic == null) {
			disconnect();
			throw new CardException("1005",
					CardErrorUtil.getErrorMsg("1005"));
		}

		sendBusinessCode = ByteUtil.hexToInt(
				ByteUtil.hexStr2Byte(inputAPDUstring), 0, 1);

		String startStr = "";
		List<String> apduList = new ArrayList<String>();

		APDU = inputAPDUstring;
		String interfString = inputAPDUstring;
		Log.d(TAG, "APDU:" + inputAPDUstring);
		// 超过38个字符时分包，续包以"c"+包序号开头
		if (interfString.length() > 38) {
			// Example with 80 hex characters: the first 38, then "c1" plus the next 38, then "c2"
			// plus the last 4; the first packet then gets the prefix "02". A request of exactly 38
			// characters goes out as one packet prefixed "00".
			int i = 0;
			while (interfString.length() > 38) {
				startStr = interfString.substring(0, 38);
				if (i == 0) {
					apduList.add(startStr);
					interfString = interfString.substring(38,
							interfString.length());
				} else {
					apduList.add("c" + Integer.toHexString(i) + startStr);
					interfString = interfString.substring(38,
							interfString.length());
				}
				i++;
			}
			if (interfString.length() > 0) {
				apduList.add("c" + Integer.toHexString(i) + interfString);
			}

		} else {
			apduList.add(interfString);
		}

		// 首包前加上后续包的数量
		if (apduList.size() > 0) {
			String sendtemp = apduList.get(0);
			sendtemp = "0" + Integer.toHexString(apduList.size() - 1)
					+ sendtemp;
			apduList.set(0, sendtemp);
		}

		boolean flag = false;

		// Packets go out in order, 10 ms apart; the first rejected write stops sending, and the
		// 1004 exception follows.
		while (apduList.size() >= 1) {
			L.e(TAG, "BLE SEND:" + apduList.get(0));
			bluetoothGattCharacteristic.setValue(ByteUtil
					.hexStr2Byte(apduList.get(0)));
			flag = mBluetoothGatt
					.writeCharacteristic(bluetoothGattCharacteristic);
			apduList.remove(0);
			if (!flag) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if (!flag) {
			throw new CardException("1004",
					CardErrorUtil.getErrorMsg("1004"));
		}

		// Till then wait for timeout if any.
		BleUtil.service = Executors.newFixedThreadPool(1);
		Future<String> future1 = BleUtil.service.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				long start = System.currentTimeMillis();

				while (true) {
					if (System.currentTimeMillis() - start >= timeout) {
						break;
					}
					if (returnValue != null
							&& returnValue.length() > 0) {
						break;
					}

					if (readOver) {
						for (int i = 0; i < returnValues.size(); i++) {
							if (i == 0) {
								// The first packet's two leading hex characters are its follow-up
								// count, so fewer than count plus one stored packets fails the
								// reply.
								int followUpCount = Integer.parseInt(returnValues.get(i)
										.substring(0, 2), 16);
								if (returnValues.size() < followUpCount + 1) {
									returnValue = "1003";
									break;
								}
							}

							if (returnValues.get(i) == null
									|| returnValues.get(i).length() <= 0) {
								returnValue = "1003";
								break;
							}

							returnValue = returnValue + returnValues.get(i);

							// For a processed request containing "006F", only the last packet is
							// inspected: if it contains "0070900061", that packet alone becomes
							// the result; otherwise a last packet without "9000" fails the reply.
							if (!isUnvarnishedSend&&i == returnValues.size() - 1) {
								if(APDU.indexOf("006F")>=0){
									if (returnValues.get(i) != null
											&& returnValues.get(i).length() >= 4
											&& returnValues.get(i).lastIndexOf(
													"0070900061") >= 0 && APDU.indexOf("006F")>=0) {
										returnValue = returnValues.get(i);
										break;
									} else if (returnValues.get(i) != null
											&& returnValues.get(i).length() >= 4
											&& returnValues.get(i).lastIndexOf(
													"9000") < 0 && APDU.indexOf("006F")>=0) {
										returnValue = "1003";

										break;
									}

								}
							}

						}
						break;
					}
					Thread.sleep(10);

				}
				return returnValue;

			}
		});
		String result = null;
		try {

			// Waits up to twice timeout; a timeout or failure here is logged and leaves result
			// null, which write() reports as 9999.
			result = future1.get(timeout * 2, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BleUtil.service.shutdownNow();
			returnValue = "";
		}
		L.e("APDU:" + APDU + "//BLE RECV-->:" + result);

		return result;
	}

	/**
	 * @Title: write
	 * @Description: 发送指令接收返回值
	 * @param inputAPDUstring
	 *            发送指令
	 * @param timeout
	 *            超时时间（毫秒）
	 * @param isUnvarnishedSend
	 *            是否直接返回原始数据
	 * @param reType
	 *            APDU返回时是否不校验SW12
	 * @return 解析后的数据，isUnvarnishedSend为true时返回原始数据
	 * @throws CardException
	 */
	@Override
	public synchronized String write(String inputAPDUstring, int timeout,
			boolean isUnvarnishedSend, boolean reType) throws CardException {

		try {
			Thread.sleep(0);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// An empty request returns null without sending; a null request still goes on to sendAPDU.
		if (inputAPDUstring != null && inputAPDUstring.length() == 0) {
			return null;
		}
		String recvdata = sendAPDU(inputAPDUstring, timeout, isUnvarnishedSend);
		// A four-character result is a code from read() or the poll rather than reply data; codes
		// that CardErrorUtil does not know are reported as 6E81.
		if (recvdata != null && recvdata.length() == 4) {
			if (CardErrorUtil.getErrorMsg(recvdata) != null) {
				throw new CardException(recvdata,
						CardErrorUtil.getErrorMsg(recvdata), inputAPDUstring,
						recvdata);
			} else {
				throw new CardException("6E81",
						CardErrorUtil.getErrorMsg("6E81"), inputAPDUstring,
						recvdata);
			}
		}
		if (recvdata == null || recvdata.length() < 8) {
			throw new CardException("9999",
					"未接受到数据或接受数据超时", inputAPDUstring, recvdata);
		}
		byte[] apduData = ByteUtil.hexStr2Byte(recvdata);
		recvBusinessCode = ByteUtil.hexToInt(apduData, 1, 1);
		if ((sendBusinessCode + 1) != recvBusinessCode) {
			throw new CardException("1003",
					CardErrorUtil.getErrorMsg("1003"), inputAPDUstring, recvdata);
		}

		// 针对返回的协议SW12判断
		if (!isUnvarnishedSend) {
			// Example: request starting 6F 02, reply 00 03 90 00 AA BB 90 00. Bytes 2-3 pass; with
			// reType false the trailing 9000 is checked and "AABB9000" is returned, and with
			// reType true the last two bytes are dropped, giving "AABB00". Requests not starting
			// 6F return everything from byte 4.
			if (apduData.length > 4) {
				if (getProtocolSw12(apduData)) {
					String templateApdu = "";
					if (isApdu(ByteUtil.hexStr2Byte(APDU))) {
						if (reType) {
							templateApdu = ByteUtil.hexToStr(apduData,4,apduData.length - 6)+"00";
						} else {
							// 针对APDU返回的SW12判断
							if (getApduSw12(apduData)) {
								// 拼接返回结果
								 templateApdu = ByteUtil.hexToStr(apduData,
										4, apduData.length - 4);
							} else {
								throw new CardException(ByteUtil.hexToStr(
										apduData, apduData.length - 2, 2),
										CardErrorUtil.getErrorMsg(ByteUtil
												.hexToStr(apduData,
														apduData.length - 2, 2)),
										inputAPDUstring, recvdata);
							}
						}
					} else {
						templateApdu = ByteUtil.hexToStr(apduData, 4,
								apduData.length - 4);
					}
					return templateApdu;
				} else {
					throw new CardException(ByteUtil.hexToStr(apduData, 2, 2),
							CardErrorUtil.getErrorMsg(ByteUtil.hexToStr(
									apduData, 2, 2)), inputAPDUstring, recvdata);
				}
			} else {
				// A reply of exactly four bytes carries only the protocol status, so success
				// returns "9000".
				if (getProtocolSw12(apduData)) {
					return "9000";
				} else {
					throw new CardException(ByteUtil.hexToStr(apduData, 2, 2),
							CardErrorUtil.getErrorMsg(ByteUtil.hexToStr(
									apduData, 2, 2)), inputAPDUstring, recvdata);
				}
			}
		} else {
			// Raw mode returns the joined hex reply after only the length and business-code
			// checks.
			return recvdata;
		}

	}
}
