/*
 * Adapts a POS card-reader SDK to the IDevices interface. Memory-card work for the 102, 1608, 24
 * and 442 card families goes through one shared MemoryCardReader. CPU-card work goes through an
 * IccCardReader and three card-stream helpers. InitDevice fills the static reader fields that the
 * card methods dereference, and getInstance creates the helpers, so both must run before card
 * calls. Helper-backed methods catch CardException, post a message to the caller's Handler and
 * return a default value. Zone reads funnel into memory_readEx, which returns null on any nonzero
 * SDK code. All state is static, so every caller of the single instance shares it.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.pos.bridge.PosSdkBridge;
import com.ixreno.pos.sdk.card.PosCardInfo;
import com.ixreno.pos.sdk.cardreader.CardReaderManager;
import com.ixreno.pos.sdk.cardreader.IccCardReader;
import com.ixreno.pos.sdk.cardreader.MemoryCardReader;
import com.ixreno.pos.sdk.cardreader.PosCardReaderInfo;
import com.ixreno.pos.sdk.utils.HexUtils;
import com.ixreno.pos.sdk.utils.PosByteArray;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.ConvertHelper;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;

import java.util.Arrays;
import java.util.Hashtable;

public class DeviceOfWQBLE implements IDevices{
	private final static String TAG = "DeviceWQ";
	/**
	 * Set by InitDevice; until then any memory-card method throws NullPointerException when it
	 * dereferences this field.
	 */
	private static MemoryCardReader mBleCardReader = null;
	private static CPUCardStreamCN mCpuCN = null;
	private static CPUCardStreamTX mCpuTX = null;
	private static CPUCardStreamZR mCpuZR = null;
	/**
	 * Also set by InitDevice but never null-checked there; only CardTesting and CheckCardCPU guard
	 * against null before using it.
	 */
	private static IccCardReader mBleCPUcardReader = null;

	/**
	 * Holds the last resetCard result from startFindingCard. It is reset to -1 on each call, so a
	 * failure before resetCard is reached reports -1.
	 */
	static int nRtn = -1;

	/**
	 * Accepts a hex response only when its last four characters are the success status. Null,
	 * empty or shorter-than-four strings are rejected before substring could throw. For example, a
	 * response ending "6A82" returns false.
	 */
	private boolean SelectCardOK(String str) {
		if (str == null || str.equals("") || str.length() < 4) {
			return false;
		}
		String sret = str.substring(str.length() - 4);// 最后四位为9000，表示成功
		if (!sret.equals("9000")) {
			return false;
		}
		return true;
	}
	/**
	 * If any helper is null, all three are rebuilt around the holder's single instance. Touching
	 * DeviceObjectUtil.INSTANCE triggers the class initialisation that creates that instance
	 * exactly once.
	 */
	public static final DeviceOfWQBLE getInstance(){
		if(mCpuCN == null || mCpuTX == null || mCpuZR == null){
			mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
			mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
			mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
		}
		return DeviceObjectUtil.INSTANCE;
	}
	/**
	 * Synchronised on the class, so concurrent searches run one at a time. A failed RF register
	 * write aborts with -1 before any card state changes. After that, the card is closed, removed,
	 * reopened and detected.
	 */
	public synchronized static int startFindingCard(int timeOut) {
		try {
			PosSdkBridge.getInstence().getCard().setRFRegister(128, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		nRtn = -1;
		try {
			PosSdkBridge.getInstence().getCard().close();
			PosSdkBridge.getInstence().getCard().removeCard();
			PosSdkBridge.getInstence().getCard().openCPUAndDetect(0L, null);

			try {
				PosCardInfo cardInfo_t = new PosCardInfo();
				// If resetCard succeeds and getCardInfo then throws, the inner catch keeps the
				// reset result rather than -1.
				nRtn = PosSdkBridge.getInstence().getCard().resetCard();
				PosSdkBridge.getInstence().getCard().getCardInfo(0,cardInfo_t);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nRtn;
	}
	@Override
	public boolean InitDevice(Context context) {
		// The SDK bridge is initialised before the reader manager is asked for readers.
		PosSdkBridge.getInstence().init(context);
		mBleCardReader = CardReaderManager.getInstance(context).getMemoryCardReader();
		mBleCPUcardReader = CardReaderManager.getInstance(context).getIccCardReader();
		// Only the memory reader decides success; a null ICC reader still returns true here.
		if (mBleCardReader == null) {
			Log.e(TAG, "Memory cardreader is not support!");
			return false;
		}
		return true;
	}
	@Override
	public String GetTerminalID() {
		// Fixed twelve-digit ID, independent of the device; GetTerminalIDEx returns the real
		// serial number.
		return "000000000000";
	}

	@Override
	public String GetTerminalIDEx() {
		String sn;
		try {
			sn = PosSdkBridge.getInstence().getDeviceinfo().getSN();
		} catch (Exception e) {
			e.printStackTrace();
			// SDK failures yield an empty serial instead of propagating the exception.
			sn = "";
		}
		return sn;
		}

	@Override
	public void CloseDevice() {
		// Closes only the memory reader; the ICC reader is closed by its own detection methods.
		int retCode = mBleCardReader.close();
		Log.d(TAG, "close:: " + (retCode == 0 ? "" : "fail"));
	}
	@Override
	public boolean CheckCard102() {
		PosByteArray posBArray = new PosByteArray();
		// Card type 2 is also the memoryId that the int overload of memory_read passes for 102
		// zones. A failed open is retried once after a close, which resets a reader left open by
		// an earlier check.
		int retCode = mBleCardReader.open(2, posBArray);
		if (retCode != 0) {
			mBleCardReader.close();
			retCode = mBleCardReader.open(2, posBArray);
		}

		if (retCode == 0) 
		{
			// Reads two bytes from zone 0, the same zone that ReadDataOf102Card places at offsets
			// 0–1 of its image.
			byte[] readBytes = memory_read(mBleCardReader, 0, 0, 2);
			if (readBytes == null) {
				return false;
			}
			if(!Arrays.equals(readBytes,new byte[]{})){
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	@Override
	public boolean CheckCard1608() {
		String ret = "";
		PosByteArray posBArray = new PosByteArray();
		// Type 5 matches the memoryId used by memory_read1608. The open answer lands in
		// posBArray.buffer, and the same retry-once pattern follows.
		int retCode = mBleCardReader.open(5, posBArray);
		ret = "open:: " + (retCode == 0 ? ("ok, RESP= " + HexUtils.bytesToHex(posBArray.buffer)) : ("fail" + String.format("", retCode)));
		Log.d(TAG, ret);

		if (retCode != 0) {
			mBleCardReader.close();
			retCode = mBleCardReader.open(5, posBArray);
			ret = "open again:: " + (retCode == 0 ? ("ok, RESP= " + HexUtils.bytesToHex(posBArray.buffer)) : ("fail" + String.format("", retCode)));
			Log.d(TAG, ret);
			if (retCode != 0) {
				return false;
			}
		}

		// A non-empty open answer marks the card as something else, so only a null or empty answer
		// is accepted.
		if (posBArray.buffer != null && !Arrays.equals(posBArray.buffer,new byte[]{})) {
			Log.e(TAG, "not 1608 card.");
			return false;
		}
		return true;
	}
	@Override
	public boolean CheckCard24() {
		PosByteArray posBArray = new PosByteArray();
		// Opens with type 17; success needs only a two-byte plain-address read at offset 0, and
		// the bytes themselves are not inspected.
		int retCode = mBleCardReader.open(17, posBArray);
		if (retCode != 0) {
			mBleCardReader.close();
			retCode = mBleCardReader.open(17, posBArray);
		}
		if (retCode == 0) 
		{
			if (memory_read(mBleCardReader, null, 0, 2) == null) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	@Override
	public boolean CheckCard442() {
		PosByteArray posBArray = new PosByteArray();
		// Type 7 open with one retry. As in CheckCard1608, a non-empty open answer rejects the
		// card.
		int retCode = mBleCardReader.open(7, posBArray);
		if (retCode != 0) {
			mBleCardReader.close();
			retCode = mBleCardReader.open(7, posBArray);
		}
		if (retCode == 0) {
			if (posBArray.buffer != null && !Arrays.equals(posBArray.buffer, new byte[]{})) {
				Log.e(TAG, "not SLE4442 card.");
				return false;
			}
			return true;
		}
		return false;
	}
	@Override
	public String GetPayRandom(Handler mhHandler) {
		String strRetData = "";
		try {
			// On CardException the error is posted and an empty string is returned, so callers
			// must check for empty rather than catch.
			strRetData = mCpuZR.getPayRandom();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mhHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
		}
		
		return strRetData;
	}
	@Override
	public boolean WriteCPUCommonFile(Handler mHandler, int nFileIndex, String strSourceApdu, String strPublicKey) {
		boolean isback  = false;
		try {
			mCpuZR.WriteCommonFile(nFileIndex, strSourceApdu, strPublicKey);
			isback  = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_NOTWRITE15);
		}
		return isback;
	}
	@Override
	public boolean WriteCPU0AFile(Handler mHandler, int nFileIndex, String strMac, String strM0A) {
		boolean isback  = false;
		try {
			mCpuZR.Write0AFile(nFileIndex,strMac,strM0A);
			isback  = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_WRITE0A);
		}
		return isback;
	}
	@Override
	public String ReadCPU0AFile(Handler mHandler, int nIndex, int nRecordCount) {
		String str0A = "";
		try {
			str0A = mCpuZR.Read0AFile(nIndex,nRecordCount);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_READ_OA_ERR);
		}
		return str0A;
	}

	@Override
	public Hashtable<String, String> ReadCPUCardInfo(Handler mHandler) {
		Hashtable<String, String> mpHtable = null;
		try {
			mpHtable = mCpuZR.ReadCPUCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mpHtable;
	}

	@Override
	public int GetBalance(Handler mHandler) {
		int nRet = 0;
		try {
			// Integer division truncates, so a helper value of 12345 returns 123. A CardException
			// leaves 0, which cannot be told apart from a real zero balance.
			nRet = mCpuZR.getBalance() / 100;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
		}
		return nRet;
	}

	@Override
	public boolean VerifyPSW(int len, byte[] psw) {
		// The len argument is ignored and the whole psw array is sent to the reader.
		int retCode = mBleCardReader.verify(psw);
		return retCode == 0;
	}

	@Override
	public boolean UpdatePSW(int len, byte[] psw) {
		int retCode = mBleCardReader.update(psw);
		return retCode == 0;
	}
	@Override
	public boolean ReadDataOf102Card(int type, int pos, int len, byte[] DataOut) {
		// Types 0, 1 and 2 each build a zone image filled with 0xFF, so a failed zone read leaves
		// 0xFF bytes rather than failing the call. The method returns true for these types even if
		// every read failed. The copy throws ArrayIndexOutOfBoundsException when pos+len exceeds
		// the image size or DataOut is shorter than len.
		if (type == 0) {
			// Image for zones 0–4 read with lengths 2, 8, 2, 2 and 8 at offsets 0, 2, 10, 12 and
			// 14, which add up to 22 bytes.
			byte[] data = new byte[22];
			Arrays.fill(data, (byte) 0xFF);

			byte[] readBytes;
			if ((readBytes = memory_read(mBleCardReader, 0, 0, 2)) != null) {
				System.arraycopy(readBytes, 0, data, 0, 2);
			}
			if ((readBytes = memory_read(mBleCardReader, 1, 0, 8)) != null) {
				System.arraycopy(readBytes, 0, data, 2, 8);
			}
			if ((readBytes = memory_read(mBleCardReader, 2, 0, 2)) != null) {
				System.arraycopy(readBytes, 0, data, 10, 2);
			}
			if ((readBytes = memory_read(mBleCardReader, 3, 0, 2)) != null) {
				System.arraycopy(readBytes, 0, data, 12, 2);
			}
			if ((readBytes = memory_read(mBleCardReader, 4, 0, 8)) != null) {
				System.arraycopy(readBytes, 0, data, 14, 8);
			}
			System.arraycopy(data, pos, DataOut, 0, len);
			// lsbmsb runs over the whole DataOut array, not just the len bytes copied into it.
			ConvertHelper.lsbmsb(DataOut);
		} else if (type == 1) {
			// Zones 5 and 6 give 64 + 6 = 70 bytes; in the type 2 branch, zones 7 and 8 give 64 +
			// 4 = 68.
			byte[] data = new byte[70];
			Arrays.fill(data, (byte) 0xFF);

			byte[] readBytes;
			if ((readBytes = memory_read(mBleCardReader, 5, 0, 64)) != null) {
				System.arraycopy(readBytes, 0, data, 0, 64);
			}
			if ((readBytes = memory_read(mBleCardReader, 6, 0, 6)) != null) {
				System.arraycopy(readBytes, 0, data, 64, 6);
			}
			System.arraycopy(data, pos, DataOut, 0, len);
			ConvertHelper.lsbmsb(DataOut);
		} else if (type == 2) {
			byte[] data = new byte[68];
			Arrays.fill(data, (byte) 0xFF);

			byte[] readBytes;
			if ((readBytes = memory_read(mBleCardReader, 7, 0, 64)) != null) {
				System.arraycopy(readBytes, 0, data, 0, 64);
			}
			if ((readBytes = memory_read(mBleCardReader, 8, 0, 4)) != null) {
				System.arraycopy(readBytes, 0, data, 64, 4);
			}
			System.arraycopy(data, pos, DataOut, 0, len);
			ConvertHelper.lsbmsb(DataOut);
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean ReadDataOf24Card(int index, int length, byte[] dataOut) {
		// Passing null as the label picks the String overload, which uses a plain-address
		// card.read rather than a zone read. dataOut must hold at least as many bytes as the
		// reader returns.
		byte[] readBytes = memory_read(mBleCardReader, null, index, length);
		if (readBytes != null) {
			System.arraycopy(readBytes, 0, dataOut, 0, readBytes.length);
			return true;
		}
		return false;
	}
	@Override
	public boolean ReadDataOf1608Card(int user, int pos, int len, byte[] DataOut) {
		// The user number is passed as the zone number through memory_readEx.
		byte[] readBytes = memory_read1608(mBleCardReader, user, pos, len);
		if (readBytes == null) {
			return false;
		}
		System.arraycopy(readBytes, 0, DataOut, 0, readBytes.length);
		return true;
	}
	@Override
	public boolean GetEzKey(int mode, int zone, byte[] ezKey) {
		// No key is read from the card; mode and zone are ignored and the buffer always comes back
		// filled with 0xFF.
		Arrays.fill(ezKey, (byte) 0xFF);
		return true;
	}
	@Override
	public boolean Verify1608ReadKey(int user, int zone, byte[] psw) {
		// The second argument is 1 here and 0 in Verify1608WriteKey; zone is unused in both
		// methods.
		int retCode = mBleCardReader.verifyUserKey(user, 1, 0, psw);//User0~User7
		Log.d(TAG, "verify read pin[user" + user + "]:: " + (retCode == 0 ? "" : "fail"));
		return retCode == 0;
	}
	@Override
	public boolean Verify1608WriteKey(int user, int zone, byte[] psw) {
		// 写校验密码
		int retCode = mBleCardReader.verifyUserKey(user, 0, 0, psw);// User0~User7
		Log.d(TAG, "verify write pin[user" + user + "]:: " + (retCode == 0 ? "" : "fail"));
		return retCode == 0;
	}
	@Override
	public boolean Verify102EzKey(int n, int sc, byte[] result) {
		// Always reports success without contacting the card.
		return true;
	}
	@Override
	public boolean Update102UserKey(int zone, byte[] psw) {
		// 写校验密码
		byte[] pin = new byte[zone];
		// The zone argument is used as the PIN length: that many leading bytes of psw are taken,
		// and psw shorter than zone throws.
		System.arraycopy(psw, 0, pin, 0, zone);

		// The PIN goes through the same lsbmsb step that the 102 read path applies to its output.
		ConvertHelper.lsbmsb(pin);

		int retCode = mBleCardReader.updatePin(2, pin);// memoryId=2
		Log.d(TAG, "update pin:: " + (retCode == 0 ? "" : "fail"));

		return retCode == 0;
	}
	@Override
	public boolean Verify102UserKey(int zone, byte[] psw) {
		// 写校验密码
		byte[] pin = new byte[zone];
		System.arraycopy(psw, 0, pin, 0, zone);

		ConvertHelper.lsbmsb(pin);

		int retCode = mBleCardReader.verifyPin(2, pin);// memoryId=2
		Log.d(TAG, "verify pin:: " + (retCode == 0 ? "" : "fail"));

		return retCode == 0;
	}
	@Override
	public boolean ReadDataOf442Card(int i, int len, byte[] dataOut) {
		byte[] readBytes = memory_read(mBleCardReader, null, i, len);
		if (readBytes != null) {
			System.arraycopy(readBytes, 0, dataOut, 0, readBytes.length);
			return true;
		}
		return false;
	}

	@Override
	public boolean EarseEzData(int i, int j, int k) {
		// Always reports success; nothing is erased on the card.
		return true;
	}

	@Override
	public boolean ReadCounter(byte[] dataCount) {
		PosByteArray posBArray = new PosByteArray();
		int retCode = mBleCardReader.getStatus(posBArray);
		if (retCode == 0) {
			// The whole status buffer is copied, so dataCount must be at least as long as what
			// getStatus returns.
			System.arraycopy(posBArray.buffer, 0, dataCount, 0, posBArray.buffer.length);
			return true;
		}
		return false;
	}

	@Override
	public boolean WriteDataOf24Card(int i, int len, byte[] data) {
		boolean isbUpdate;
		// Only the first len bytes of data are written at address i; data shorter than len throws
		// before the reader is called.
		byte[] data1 = new byte[len];
		System.arraycopy(data, 0, data1, 0, len);
		int retCode = mBleCardReader.write(i, data1);
		isbUpdate = (retCode == 0);
		return isbUpdate;
	}
	@Override
	public boolean WriteDataOf1608Card(int user, int pos, int len, byte[] data) {
		byte[] data1 = new byte[len];
		System.arraycopy(data, 0, data1, 0, len);
		int retCode = mBleCardReader.writeUser(user, pos, 0, 0, data1);// User0~User7
		// The log shows an inclusive range, so pos 16 with len 8 prints "16~23".
		Log.d(TAG, "write[user" + user + "]::(" + pos + "~" + (pos + len - 1) + ") " + (retCode == 0 ? "" : "fail"));
		return retCode == 0;
	}
	@Override
	public boolean Get1608ConfigZoneData(int pos, int len, byte[] rsp) {
		// Zone 8 is AT88SC1608_CZ, the configuration zone, read through the same 1608 path as the
		// user zones.
		byte[] readBytes = memory_read1608(mBleCardReader, 8, pos, len);
		if (readBytes == null) {
			return false;
		}
		System.arraycopy(readBytes, 0, rsp, 0, readBytes.length);
		return true;
	}

	@Override
	public boolean WriteDataOf102Card(int type, int pos, int len, byte[] dataIn) {
		boolean bRet;
		if (type == 0) {
			byte[] data = new byte[22];
			bRet = ReadDataOf102Card(0, 0, 22, data);
			if (bRet == false) {
				return false;
			}
			System.arraycopy(dataIn, 0, data, pos, len);
			// Only the IZ slice at bytes 2–9 and the CPZ slice at bytes 14–21 are written. For
			// example, pos 3 with len 4 lands in image bytes 3–6, which become IZ offsets 1–4.
			// Changes at bytes 0–1 or 10–13 are kept in the image but never sent to the card.
			ConvertHelper.lsbmsb(data);

			byte[] zoneData = new byte[8];
			System.arraycopy(data, 2, zoneData, 0, 8);
			int retCode = mBleCardReader.writeZone(1, 0, zoneData);
			Log.d(TAG, "write::[IZ] " + (retCode == 0 ? "" : "fail"));
			// A failed IZ write returns before CPZ is attempted, so CPZ is never written without
			// IZ.
			if (retCode != 0) {
				return false;
			}

			zoneData = new byte[8];
			System.arraycopy(data, 14, zoneData, 0, 8);
			retCode = mBleCardReader.writeZone(4, 0, zoneData);
			Log.d(TAG, "write::[CPZ] " + (retCode == 0 ? "" : "fail"));

			bRet = (retCode == 0);
		} else if (type == 1) {
			byte[] data = new byte[70];
			bRet = ReadDataOf102Card(1, 0, 70, data);
			if (bRet == false) {
				return false;
			}
			System.arraycopy(dataIn, 0, data, pos, len);
			ConvertHelper.lsbmsb(data);

			// Only the 64-byte zone 5 is written back; bytes 64–69, which came from zone 6, stay
			// in the local image. The type 2 branch likewise writes only zone 7.
			byte[] cfg = new byte[64];
			System.arraycopy(data, 0, cfg, 0, 64);
			int retCode = mBleCardReader.writeZone(5, 0, cfg);
			Log.d(TAG, "write::[AZ1] " + (retCode == 0 ? "" : "fail"));

			bRet = (retCode == 0);
		} else if (type == 2) {
			byte[] data = new byte[68];
			bRet = ReadDataOf102Card(2, 0, 68, data);
			if (bRet == false) {
				return false;
			}
			System.arraycopy(dataIn, 0, data, pos, len);
			ConvertHelper.lsbmsb(data);

			byte[] cfg = new byte[64];
			System.arraycopy(data, 0, cfg, 0, 64);
			int retCode = mBleCardReader.writeZone(7, 0, cfg);
			Log.d(TAG, "write::[AZ2] " + (retCode == 0 ? "" : "fail"));

			bRet = (retCode == 0);
		} else {
			return false;
		}
		return bRet;
	}
	
	@Override
	public boolean WriteDataOf442Card(int i, int len, byte[] data) {
		boolean isbUpdate;
		byte[] data1 = new byte[len];
		System.arraycopy(data, 0, data1, 0, len);
		int retCode = mBleCardReader.write(i, data1);
		isbUpdate = (retCode == 0);
		return isbUpdate;
	}

	// 依次发送四条选择指令，返回第一条应答为9000的序号（1~4），都失败返回0
	@Override
	public int getCPUCardFactory() {
		// Probes run in the order ZR, CN_QL, CN_JE, TX, and the first accepted response wins. A
		// transmit failure returns null, which SelectCardOK treats as not selected, so the next
		// probe runs.
		if (SelectCardOK(wqBleSendApdu("", 3000, false))) {
			return UtilsMacroDef.FACTORY_ZR;
		}
		if (SelectCardOK(wqBleSendApdu("", 3000, false))) {
			return UtilsMacroDef.FACTORY_CN_QL;
		}
		if (SelectCardOK(wqBleSendApdu("", 3000, false))) {
			return UtilsMacroDef.FACTORY_CN_JE;
		}
		if (SelectCardOK(wqBleSendApdu("", 3000, false))) {
			return UtilsMacroDef.FACTORY_TX;
		}
		return UtilsMacroDef.FACTORY_UNKNOWN;
	}


	/**
	 * Reads by plain address; zoneLabel only decorates the log line.
	 */
	byte[] memory_read(MemoryCardReader card, String zoneLabel, int pos, int len) {
		PosByteArray posByteArray = new PosByteArray();
		int retCode = card.read(pos, len, posByteArray);
		if (retCode == 0) {
			Log.d(TAG, "read::" + (zoneLabel != null ? ("[" + zoneLabel + "]") : "") + "[" + pos + "~" + (pos + len - 1) + "] " + HexUtils.bytesToHex(posByteArray.buffer));
			return posByteArray.buffer;
		} else {
			Log.e(TAG, "read::" + (zoneLabel != null ? ("[" + zoneLabel + "]") : "") + "[" + pos + "~" + (pos + len - 1) + "] failed, rc=" + String.format("", retCode));
			return null;
		}
	}
	byte[] memory_read(MemoryCardReader card, int type, int pos, int len) {
		return memory_readEx(card, 2, type, pos, len);
	}


	byte[] memory_read1608(MemoryCardReader card, int type, int pos, int len) {
		return memory_readEx(card, 5, type, pos, len);
	}


	/**
	 * memoryId only chooses which label table feeds the log; readZone always receives type as the
	 * zone number. As a result, the 102 and 1608 wrappers issue the same reader call for equal
	 * arguments.
	 */
	byte[] memory_readEx(MemoryCardReader card, int memoryId, int type, int pos, int len) {

		PosByteArray posByteArray = new PosByteArray();

		String zoneLabel = null;
		if (memoryId == 2) {
			switch (type) {
			case 0:
				zoneLabel = "";
				break;
			case 1:
				zoneLabel = "";
				break;
			case 2:
				zoneLabel = "";
				break;
			case 3:
				zoneLabel = "";
				break;
			case 4:
				zoneLabel = "";
				break;
			case 5:
				zoneLabel = "";
				break;
			case 6:
				zoneLabel = "";
				break;
			case 7:
				zoneLabel = "";
				break;
			case 8:
				zoneLabel = "";
				break;
			case 9:
				zoneLabel = "";
				break;
			case 10:
				zoneLabel = "";
				break;
			default:
				break;
			}
		} else if (memoryId == 5) {
			switch (type) {
			case 0:
				zoneLabel = "";
				break;
			case 1:
				zoneLabel = "";
				break;
			case 2:
				zoneLabel = "";
				break;
			case 3:
				zoneLabel = "";
				break;
			case 4:
				zoneLabel = "";
				break;
			case 5:
				zoneLabel = "";
				break;
			case 6:
				zoneLabel = "";
				break;
			case 7:
				zoneLabel = "";
				break;
			case 8:
				zoneLabel = "";
				break;
			default:
				break;
			}
		}

		int retCode = card.readZone(type, pos, len, posByteArray);
		if (retCode == 0) {
			Log.d(TAG, "read::" + (zoneLabel != null ? ("[" + zoneLabel + "]") : "") + "[" + pos + "~" + (pos + len - 1) + "] " + HexUtils.bytesToHex(posByteArray.buffer));
			return posByteArray.buffer;
		} else {
			Log.e(TAG, "read::" + (zoneLabel != null ? ("[" + zoneLabel + "]") : "") + "[" + pos + "~" + (pos + len - 1) + "] failed, rc=" + String.format("", retCode));
			return null;
		}
	}


	@Override
	public String SendApdu(String sendApdu, int ms, boolean b) {
		return wqBleSendApdu(sendApdu, ms, b);
	}

	public String wqBleSendApdu(String sendApdu,int ms,boolean b){
		PosByteArray resbyte = new PosByteArray();
		PosByteArray outNumByte = new PosByteArray();
		// The hex command is converted to bytes, and any nonzero transmit code returns null.
		int ret=mBleCPUcardReader.transmitApdu( HexUtils.hexToBytes(sendApdu), resbyte,outNumByte);
		if(ret!=0){
			return null;
		}
		String response = null;
		// Data hex is followed by status hex; when there is no data, only the status is returned,
		// and when both are empty the result is null. For example, two data bytes plus two status
		// bytes give an eight-digit string ending in the status.
		if (resbyte.length > 0 && outNumByte.length > 0) {
			response = HexUtils.bytesToHex(resbyte.buffer) + HexUtils.bytesToHex(outNumByte.buffer);
		} else if (outNumByte.length > 0) {
			response = HexUtils.bytesToHex(outNumByte.buffer);
		}
		return response;
	}
	@Override
	public String ResetCPUCard(Handler mHandler) {
		String aid = "";
		try {
			// Returns the hex of the reader info's mAttribute after a successful reset. A nonzero
			// reset, null info or exception leaves an empty string.
			int ret = mBleCPUcardReader.reset();
			if (ret == 0) {
				PosCardReaderInfo inf = mBleCPUcardReader.getCardReaderInfo();
				if(inf!=null){
					aid = Hex.toHexFromBytes(inf.mAttribute);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return aid;
	}
	/************************************************************************************
	 * 				>>>>> 充值接口 <<<<<<
	 ************************************************************************************/
	/**
	 * CPU卡充值写卡操作
	 * @param mHandler		处理消息句柄
	 * @return 出错时返回999
	 * */
	@Override
	public int WriteCPUCardGas(Handler mHandler, String strWriteApdu, String nMoney, String nRandSeq) {
		int nRetBalance = 999;
		try {
			// The helper's balance is passed through unchanged on success.
			nRetBalance = mCpuZR.WriteCPUCardGas(strWriteApdu, nMoney, nRandSeq);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
		}
		return nRetBalance;
	}
	/**
	 * 初始写卡的指令
	 * @return 写卡指令（写卡部分），出错时返回null
	 */
	@Override
	public String InitWriteCPUCardGas(Handler mHandler, int nMoney, String nRandSeq){
		String strWriteApdu = null;
		try {
			strWriteApdu = mCpuZR.InitWriteCPUCardGas(nMoney, nRandSeq);
		} catch (CardException e) {
			// The exception's message is wrapped by setUNDDesc, so the Handler shows the helper's
			// own error text.
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return strWriteApdu;
	}

	/**
	 * Private so that only the holder class can create the instance.
	 */
	private DeviceOfWQBLE(){
		
	}
	private static class DeviceObjectUtil{
		private static final DeviceOfWQBLE INSTANCE = new DeviceOfWQBLE();
	}

	@Override
	public Hashtable<String, String> CNJEReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mpHtable = null;
		try {
			// Each CN and TX method follows the same rule: a CardException posts its message and
			// yields null for reads or false for writes.
			mpHtable = mCpuCN.cnjeReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mpHtable;
	}
	@Override
	public boolean CNJEWriteCardInfo(Handler mHandler, int balance, String tranDate, String tranType,
			 String writeApdu, String cardSnr, String batchNo) {
		boolean isWrite = false;
		try {
			// isWrite becomes true only if the helper returns without throwing; any returned value
			// is ignored.
			mCpuCN.cnjeWriteCardInfo(balance, tranDate, tranType, writeApdu, cardSnr, batchNo);
			isWrite = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return isWrite;
	}
	@Override
	public Hashtable<String, String> CNQLReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mpHtable = null;
		try {
			mpHtable = mCpuCN.cnqlReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mpHtable;
	}
	@Override
	public boolean CNQLWriteCardInfo(Handler mHandler, String writeApdu, String cardSnr, String batchNo) {
		boolean isWrite = false;
		
		try {
			mCpuCN.cnqlWriteCardInfo(writeApdu, cardSnr, batchNo);
			isWrite = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		
		return isWrite;
	}
	
	@Override
	public Hashtable<String, String> TXJEReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mpHtable = null;
		try {
			mpHtable = mCpuTX.txjeReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mpHtable;
	}
	@Override
	public boolean TXJEWriteCardInfo(Handler mHandler, int balance, String tranDate, String tranType,
			 String writeApdu, String cardSnr, String batchNo) {
		boolean isWrite = false;
		try {
			mCpuTX.txjeWriteCardInfo(balance, tranDate, tranType, writeApdu, cardSnr, batchNo);
			isWrite = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return isWrite;
	}
	@Override
	public Hashtable<String, String> TXQLReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mpHtable = null;
		try {
			mpHtable = mCpuTX.txqlReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mpHtable;
	}
	@Override
	public boolean TXQLWriteCardInfo(Handler mHandler, int balance, String tranDate, String tranType,
			 String writeApdu, String cardSnr, String batchNo) {
		boolean isWrite = false;
		
		try {
			mCpuTX.txqlWriteCardInfo(balance, tranDate, tranType, writeApdu, cardSnr, batchNo);
			isWrite = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		
		return isWrite;
	}
	@Override
	public boolean CardTesting() {
		// Only probes for a card: every path that gets past the null check closes the reader
		// again.
		if(mBleCPUcardReader == null)
		return false;
		
		int retCode = mBleCPUcardReader.open();
		if (retCode != 0) {
			mBleCPUcardReader.close();
			retCode = mBleCPUcardReader.open();
		}
		if (retCode != 0) {
			mBleCPUcardReader.close();
			return false;
		}
		 retCode = mBleCPUcardReader.detect();
		 if(retCode!=0)
		 {
		 	try{
		 		// Pauses 50 ms after a failed detect before closing; an interrupt during the pause
		 		// is swallowed.
		 		Thread.sleep(50);
			}catch (Exception e)
			{
			}
			mBleCPUcardReader.close();
			return false;
		 }

		mBleCPUcardReader.close();
		return true;
	}
	
	/** 
	 * 检测cpu卡
	 */
	@Override
	public boolean CheckCardCPU() {
		// Unlike CardTesting, this method closes the reader on each failure but leaves it open on
		// success, so APDUs sent afterwards can use it.
		if(mBleCPUcardReader == null)
			return false;
		
		//打开读写卡设备
		int retCode = mBleCPUcardReader.open();
		if (retCode != 0) {
			mBleCPUcardReader.close();
			retCode = mBleCPUcardReader.open();
		}

		if (retCode != 0) {
			mBleCPUcardReader.close();
			return false;
		}

		retCode = mBleCPUcardReader.detect();
		if (retCode != 0) {
			mBleCPUcardReader.close();
			return false;
		}

		retCode = mBleCPUcardReader.reset();
		if (retCode != 0) {
			mBleCPUcardReader.close();
			return false;
		}

		PosCardReaderInfo inf = mBleCPUcardReader.getCardReaderInfo();
		if(inf== null) {
			mBleCPUcardReader.close();
			return false;
		}

		Log.d(TAG, "   info.mAttribute=" + HexUtils.bytesToHex(inf.mAttribute));
		Log.d(TAG, "   info.mCardChannel=" + inf.mCardChannel);
		Log.d(TAG, "   info.mCardType=" + inf.mCardType);
		Log.d(TAG, "   info.mCategory=" + inf.mCategory);
		Log.d(TAG, "   info.mSerialNum=" + HexUtils.bytesToHex(inf.mSerialNum));
		
		// Only mCardType 0 is accepted; any other type closes the reader and returns false.
		if(inf.mCardType !=0 ) {
			mBleCPUcardReader.close();
			return false;
		}
		
		return true;
	}
	
	// AT88SC102 区号
	final int AT88SC102_FZ = 0x00;
	/**
	 * ReadDataOf102Card and WriteDataOf102Card pass these zone numbers as literals, for example 1
	 * for IZ and 4 for CPZ, so renumbering here does not change those calls.
	 */
	final int AT88SC102_IZ = 0x01;
	final int AT88SC102_SC = 0x02;
	final int AT88SC102_SCAC = 0x03;
	final int AT88SC102_CPZ = 0x04;
	final int AT88SC102_AZ1 = 0x05;
	final int AT88SC102_EZ1 = 0x06;
	final int AT88SC102_AZ2 = 0x07;
	final int AT88SC102_EZ2 = 0x08;
	final int AT88SC102_EC2 = 0x09;
	final int AT88SC102_MTZ = 0x0A;
	
	// AT88SC1608 用户区号
	final int AT88SC1608_USER0 = 0x00;
	/**
	 * User zones 0–7 are passed as the user argument to the 1608 read, verify and write calls;
	 * zone 8 is read by Get1608ConfigZoneData.
	 */
	final int AT88SC1608_USER1 = 0x01;
	final int AT88SC1608_USER2 = 0x02;
	final int AT88SC1608_USER3 = 0x03;
	final int AT88SC1608_USER4 = 0x04;
	final int AT88SC1608_USER5 = 0x05;
	final int AT88SC1608_USER6 = 0x06;
	final int AT88SC1608_USER7 = 0x07;
	final int AT88SC1608_CZ = 0x08;    //配置区
	
	@Override
	public boolean GetCDNAndRandom(Handler mHandler, String[] cdnAndSeq) {
		boolean isRet = false;
		try {
			// Only element 0 is filled, so cdnAndSeq needs at least one slot. An empty array
			// throws ArrayIndexOutOfBoundsException, which this catch does not handle.
			cdnAndSeq[0] = mCpuZR.getCDNAndRandom();
			isRet = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_CSN);
		}		
		return isRet;
	}
}
