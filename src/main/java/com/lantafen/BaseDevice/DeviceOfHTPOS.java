/*
 * Adapts the IDevices card-reader interface to one POS terminal's native card APIs. Memory cards
 * are handled by direct AT88sc_Api, AT24C_Api and Ic_Api calls chosen by cardType, while CPU-card
 * work is delegated to three stream helpers that share this singleton. CardTesting comes first: it
 * detects a card, stores its type in cardType and powers it on. The CheckCard*, CloseDevice and
 * ResetCPUCard methods then rely on that stored type and on the ATR buffers it filled. APDUs
 * travel as hex strings through htPosSendApdu, and helper failures are reported by posting an
 * error code to the caller's Handler and returning a fallback value.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lantafen.BaseHTXX.AT24C_Api;
import com.lantafen.BaseHTXX.AT88sc_Api;
import com.lantafen.BaseHTXX.Ic_Api;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;
import com.melmerio.trans.api.SystemApi;
import com.melmerio.trans.api.jni.C;
import com.melmerio.trans.api.struct.ApduResp;
import com.melmerio.trans.api.struct.ApduSend;
import com.melmerio.trans.api.struct.MemCardInfo;
import com.melmerio.trans.api.struct.MemCardOut;
import com.melmerio.trans.api.struct.MemCardPwd;
import com.melmerio.utils.ByteUtils;
import com.melmerio.utils.CommonConvert;

import java.util.Hashtable;

public class DeviceOfHTPOS implements IDevices {
	/**
	 * Static helpers for the CN, TX and ZR CPU-card methods. getInstance creates them with the
	 * singleton passed in, and they are replaced together whenever any of them is null.
	 */
	private static CPUCardStreamCN mCpuCN;
	private static CPUCardStreamTX mCpuTX;
	private static CPUCardStreamZR mCpuZR;
	/**
	 * Filled by Ic_Api.IccInit_Api when powerOn runs for a CPU card (type 7). ResetCPUCard takes
	 * the ATR length from atrLen[0] and copies that many bytes out of atrBuff.
	 */
	private byte atrBuff[] = new byte[256];
	private byte atrLen[] = new byte[4];
	// 1: 102 card, 3: 1608 card, 9: 24C card, 4: 4442 card, 7: CPU card
	private int cardType;

	/**
	 * A response counts as success only when its last four hex characters are 9000, the ISO 7816
	 * success status word. For example, "6F109000" gives true and "6A82" gives false. A null
	 * result from a failed htPosSendApdu, an empty string or anything under 4 characters also
	 * gives false.
	 */
	private boolean SelectCardOK(String re) {
		Log.i("DeviceHTPOS", "==== SelectCardOK re ==== " + re);
		if (re == null || re.equals("") || re.length() < 4) {
			return false;
		}
		String se = re.substring(re.length() - 4);
		if (se.equals("9000")) {
			return true;
		}
		return false;
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first access to this nested class, which
	 * happens in getInstance.
	 */
	private static class DeviceObjectUtil {
		private static final DeviceOfHTPOS INSTANCE = new DeviceOfHTPOS();
	}

	public static final DeviceOfHTPOS getInstance() {
		if (mCpuCN == null || mCpuTX == null || mCpuZR == null) {
			mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
			mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
			mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
		}
		return DeviceObjectUtil.INSTANCE;
	}

	private DeviceOfHTPOS() {

	}

	private static final String TAG = "DeviceHTPOS";

	/**
	 * Splits a hex APDU into header, Lc, data and Le. For "00A4000002DF01", the seven bytes give
	 * Command 00 A4 00 00 and Lc 2, and DataIn receives DF 01; no Le is set because 7 is not
	 * greater than 5 + 2. A 5-byte APDU such as "0084000008" takes byte 4 as Le, and a 4-byte APDU
	 * sets only Command.
	 */
	private String htPosSendApdu(String apdu, int timeOut, boolean debug) {

		Log.i(TAG, "==== htPosSendApdu ==== ");
		try {
			byte[] apduByte;
			apduByte = CommonConvert.hexStringToByte(apdu);

			ApduSend d = new ApduSend();
			d.Command = ByteUtils.subBytes(apduByte, 0, 4);
			Log.i(TAG, "==== htPosSendApdu ==== apduByte.length ====> "
					+ apduByte.length);
			if (apduByte.length == 5) {
				d.Le = (short) C.u8(apduByte[4]);
			} else if (apduByte.length > 5) {
				d.Lc = (short) C.u8(apduByte[4]);
				ByteUtils.memcpy(d.DataIn, 0, apduByte, 5, d.Lc);
				// Any byte after the Lc data bytes is taken as Le.
				if (apduByte.length > 5 + d.Lc) {
					d.Le = (short) C.u8(apduByte[5 + d.Lc]);
				}

			}

			ApduResp a = new ApduResp();

			// The native call fills a with the response data, its length and the two status bytes.
			Ic_Api.IccIsoCommand_Api(0, d, a);
			// no response data means the command failed
			if (a.readCardDataOk == 1) {
				// The result is the data followed by SW1 and SW2, so a success ends in "9000",
				// which SelectCardOK tests.
				byte[] finalData = new byte[a.lenOut + 2];
				System.arraycopy(a.dataOut, 0, finalData, 0, a.lenOut);
				finalData[a.lenOut] = a.sWA;
				finalData[a.lenOut + 1] = a.sWB;

				String resp = UtilsCard.byteToHexStringWOT(finalData);
				return resp.toUpperCase();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "==== htPosSendApdu ==== " + e.getMessage());
			return null;
		}
	}

	/**
	 * Opens the card using the cardType set by CardTesting. Values other than 1, 3, 4, 7 and 9
	 * match no case, so nothing is powered.
	 */
	private void powerOn() {
		Log.i(TAG, "==== powerOn ====");
		switch (cardType) {
		case 1:
			AT88sc_Api.powerOn_Api();
			break;
		case 3: {
			byte[] tmpCardType = new byte[2];
			AT88sc_Api.powerOn_Api();
			tmpCardType[0] = 0x04;
			tmpCardType[1] = 0x02;
			// For the 1608 card, the power-on is followed by a type check using the two fixed
			// bytes above.
			AT88sc_Api.icc1608CheckCardType_Api(tmpCardType);
		}
			break;
		case 9:
			AT24C_Api.open_Api();
			break;
		case 4:
			MemCardInfo MemCardInfo = new MemCardInfo();
			MemCardInfo.CardNo = 0;
			Ic_Api.MemIccPowerOn_Api(MemCardInfo);
			break;
		case 7: {
			// The only place that fills atrBuff and atrLen.
			Ic_Api.IccInit_Api(0, 3, atrBuff, atrLen);
		}
			break;
		}
	}

	@Override
	public Hashtable<String, String> CNJEReadCardInfo(Handler handler) {
		Log.i(TAG, "==== CNJEReadCardInfo ==== ");
		Hashtable<String, String> table = null;
		try {
			table = mCpuCN.cnjeReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return table;
	}

	/**
	 * Returns true only when the helper write finishes without a CardException.
	 */
	@Override
	public boolean CNJEWriteCardInfo(Handler handler, int money, String termNo,
			String maintainKey, String loadKey, String date8, String time6) {
		Log.i(TAG, "==== CNJEWriteCardInfo ==== ");
		try {
			mCpuCN.cnjeWriteCardInfo(money, termNo, maintainKey, loadKey, date8, time6);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return false;
		}
		return true;
	}

	@Override
	public Hashtable<String, String> CNQLReadCardInfo(Handler handler) {
		Log.i(TAG, "==== CNQLReadCardInfo ==== ");
		Hashtable<String, String> table = null;
		try {
			table = mCpuCN.cnqlReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return table;
	}

	@Override
	public boolean CNQLWriteCardInfo(Handler handler, String maintainKey,
			String authKey, String gasCount) {
		Log.i(TAG, "==== CNQLWriteCardInfo ==== ");
		try {
			mCpuCN.cnqlWriteCardInfo(maintainKey, authKey, gasCount);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return false;
		}
		return true;
	}

	@Override
	public boolean CardTesting() {
		int DetectState;
		DetectState = Ic_Api.IccDetect_Api(0);
		
	Log.i(TAG, "==== CardTesting detect ===="+DetectState);
		if (DetectState == 0) {

			cardType = Ic_Api.IccGetCardType_Api();
			if(cardType >=1){
				powerOn();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean CheckCard102() {

		boolean t = false;
		if (cardType == 1) {
			t = true;
		}
		Log.i(TAG, "==== CheckCard102 ==== " + t);
		return t;
	}

	@Override
	public boolean CheckCard1608() {
		boolean t = false;
		if (cardType == 3) {
			t = true;
		}
		Log.i(TAG, "==== CheckCard1608 ==== " + t);
		return t;
	}

	@Override
	public boolean CheckCard24() {
		boolean t = false;
		if (cardType == 9) {
			t = true;
		}
		Log.i(TAG, "==== CheckCard24 ==== " + t);
		return t;
	}

	@Override
	public boolean CheckCard442() {
		boolean t = false;
		if (cardType == 4) {
			t = true;
		}
		Log.i(TAG, "==== CheckCard442 ==== " + t);
		return t;
	}

	@Override
	public boolean CheckCardCPU() {
		boolean t = false;
		if (cardType == 7) {
			t = true;
		}
		Log.i(TAG, "==== CheckCardCPU ==== " + t);
		return t;
	}

	@Override
	public void CloseDevice() {
		Log.i(TAG, "CloseDevice cardType ==> " + cardType);
		switch (cardType) {
		case 1:
			AT88sc_Api.powerDown_Api();
			break;
		case 3:
			AT88sc_Api.powerDown_Api();
			break;
		case 9:
			AT24C_Api.close_Api();
			break;
		case 4:
			MemCardInfo MemCardInfo = new MemCardInfo();
			MemCardInfo.CardNo = 0;
			Ic_Api.MemIccPowerOff_Api(MemCardInfo);
			break;
		case 7:
			Ic_Api.IccPowerOff_Api(0);
			break;
		}
	}

	@Override
	public boolean EarseEzData(int type, int offset, int len) {
		int t = AT88sc_Api.EarseEzData_Api(type, offset, len);
		Log.i(TAG, "==== EarseEzData ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean Get1608ConfigZoneData(int wBlkNo, int wOffset,
			byte[] pDataOut) {
		int t = AT88sc_Api.Get1608ConfigZoneData(wBlkNo, wOffset, pDataOut);
		Log.i(TAG, "==== Get1608ConfigZoneData ==== " + t);
		if (t >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int GetBalance(Handler handler) {

		Log.i(TAG, "==== GetBalance ==== ");
		int balanceInt = 0;
		try {
			balanceInt = mCpuZR.getBalance();
			balanceInt /= 100;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
			return 0;
		}
		return balanceInt;
	}

	@Override
	public boolean GetCDNAndRandom(Handler handler, String[] randomTable) {

		Log.i(TAG, "==== GetCDNAndRandom ==== ");
		boolean tag = false;
		try {
			randomTable[0] = mCpuZR.getCDNAndRandom();
			tag = true;
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_CSN);
			tag = false;
		}

		return tag;
	}

	@Override
	public boolean GetEzKey(int wBlkNo, int wOffset,
			byte[] pDataOut) {

		int t = AT88sc_Api.GetEzKey_Api(wBlkNo, wOffset, pDataOut);
		Log.i(TAG, "==== GetEzKey ==== " + t);
		if (t >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String GetPayRandom(Handler handler) {

		Log.i(TAG, "==== GetPayRandom ==== ");
		String wholeServConsumptionNum = "";
		try {
			wholeServConsumptionNum = mCpuZR.getPayRandom();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
			return "";
		}

		return wholeServConsumptionNum;
	}

	@Override
	public boolean InitDevice(Context context) {
		SystemApi.SystemInit_Api(0, "/mnt/sdcard/test2".getBytes(), context);
		return true;
	}

	@Override
	public String InitWriteCPUCardGas(Handler handler, int gas, String gasEsc) {

		Log.i(TAG, "==== InitWriteCPUCardGas ==== ");
		int money = gas;
		String ret = null;
		try {
			ret = mCpuZR.InitWriteCPUCardGas(money, gasEsc);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return ret;
	}

	@Override
	public String ReadCPU0AFile(Handler handler, int sfi, int outLen) {

		String re = "";
		try {
			re = mCpuZR.Read0AFile(sfi, outLen);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_READ_OA_ERR);
			return "";
		}
		return re;
	}

	@Override
	public Hashtable<String, String> ReadCPUCardInfo(Handler handler) {

		Log.i(TAG, "==== ReadCPUCardInfo ==== ");
		Hashtable<String, String> table = null;
		try {
			table = mCpuZR.ReadCPUCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return table;
	}

	@Override
	public boolean ReadCounter(byte[] pDataOut) {

		MemCardOut memCardOut = new MemCardOut();
		int t = Ic_Api.Mem4442IccGetPwdCount_Api(memCardOut);
		Log.i(TAG, "==== ReadCounter ==== " + t);
		if (t != 0) {
			return false;
		}
		pDataOut[0] = memCardOut.OutBufHex[0];
		return true;
	}
	

	@Override
	public boolean ReadDataOf102Card(int wBlkNo, int offset, int readlength,
			byte[] pDataOut) {

		int t = AT88sc_Api.icc102ReadAppArea_Api(wBlkNo, offset, readlength,
				pDataOut);
		Log.i(TAG, "==== ReadDataOf102Card ==== " + t);
		if (t >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean ReadDataOf1608Card(int wBlkNo, int offset, int readlength,
			byte[] pDataOut) {

		int t = AT88sc_Api.icc1608Read_Api((byte) wBlkNo, (byte) offset,
				pDataOut);
		Log.i(TAG, "==== ReadDataOf1608Card ==== " + t);
		if (t > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean ReadDataOf24Card(int wAddr, int readlength, byte[] pDataOut) {

		Log.i(TAG, "==== ReadDataOf24Card ====");
		AT24C_Api.checkType_Api();
		final int COUNT = 8;// 8个字节
		byte[] tempOutArray = null;
		for (int i = 0; i < readlength / COUNT; i++) {
			tempOutArray = new byte[COUNT];
			int t = AT24C_Api.read_Api(wAddr + i * COUNT, tempOutArray, 8);

			if (t <= 0) {
				return false;
			}
			System.arraycopy(tempOutArray, 0, pDataOut, i * COUNT, COUNT);
		}
		return true;
	}

	@Override
	public boolean ReadDataOf442Card(int wAddr, int readlength, byte[] pDataOut) {

		MemCardInfo memCardInfo = new MemCardInfo();
		memCardInfo.CardNo = 0;
		MemCardOut memCardOut = new MemCardOut();
		memCardOut.OutLen = readlength;
		int t = Ic_Api.MemIccReadData_Api(memCardInfo, wAddr, readlength,
				memCardOut);
		Log.i(TAG, "==== ReadDataOf442Card ====" + t);
		if (t != 0) {
			return false;
		} else {
			System.arraycopy(memCardOut.OutBufHex, 0, pDataOut, 0, readlength);
			return true;
		}
	}

	@Override
	public String ResetCPUCard(Handler handler) {

		int atrLen = UtilsCard.Byte2Int(this.atrLen[0]);
		byte[] atrData = new byte[atrLen];
		System.arraycopy(atrBuff, 0, atrData, 0, atrLen);

		String atr = UtilsCard.byteToHexStringWOT(atrData);
		Log.i(TAG, "==== ResetCPUCard atr ==== " + atr.toUpperCase());
		return atr.toUpperCase();
	}

	@Override
	public String SendApdu(String apdu, int timeOut, boolean debug) {
		Log.i(TAG, "==== SendApdu ==== ");
		return htPosSendApdu(apdu, timeOut, debug);
	}

	@Override
	public Hashtable<String, String> TXJEReadCardInfo(Handler handler) {

		Log.i(TAG, "==== TXJEReadCardInfo ==== ");
		Hashtable<String, String> table = null;
		try {
			table = mCpuTX.txjeReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return table;
	}

	@Override
	public boolean TXJEWriteCardInfo(Handler handler, int monthUse, String monthAmount,
			String monthMac, String macKey, String scardAppSN, String scompCode) {

		Log.i(TAG, "==== TXJEWriteCardInfo ==== ");
		try {
			mCpuTX.txjeWriteCardInfo(monthUse, monthAmount, monthMac, macKey, scardAppSN, scompCode);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return false;
		}
		return true;
	}

	@Override
	public Hashtable<String, String> TXQLReadCardInfo(Handler handler) {

		Log.i(TAG, "==== TXQLReadCardInfo ==== ");
		Hashtable<String, String> table = null;
		try {
			table = mCpuTX.txqlReadCardInfo();
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return null;
		}
		return table;
	}

	@Override
	public boolean TXQLWriteCardInfo(Handler handler, int monthUse, String monthAmount,
			String monthMac, String macKey, String scardAppSN, String scompCode) {

		Log.i(TAG, "==== TXQLWriteCardInfo ==== ");
		try {
			mCpuTX.txqlWriteCardInfo(monthUse, monthAmount, monthMac, macKey, scardAppSN, scompCode);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler,
					EnumECode.setUNDDesc(e.getMessage()));
			return false;
		}
		return true;
	}

	@Override
	public boolean Update102UserKey(int wZonIndex, byte[] pData) {

		int t = AT88sc_Api.icc102UpdatePwd_Api(pData);
		Log.i(TAG, "==== Update102UserKey ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean UpdatePSW(int wlen, byte[] pBuf) {

		MemCardInfo memCardInfo = new MemCardInfo();
		memCardInfo.CardNo = 0;
		MemCardPwd memCardPwd = new MemCardPwd();
		memCardPwd.CheckOrModify = 1;
		memCardPwd.NewPwd = pBuf;
		memCardPwd.OldPwd = new byte[3];
		MemCardOut memCardOut = new MemCardOut();
		int t = Ic_Api.MemIccPwdProc_Api(memCardInfo, memCardPwd, memCardOut);
		Log.i(TAG, "==== UpdatePSW ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean Verify102EzKey(int wBlkNo, int wOffset,
			byte[] pData) {

		int t = AT88sc_Api.Verify102EzKey_Api(wBlkNo, wOffset, pData);
		Log.i(TAG, "==== Verify102EzKey ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean Verify102UserKey(int wType, byte[] pData) {

		int t = AT88sc_Api.icc102VerifyPwd_Api(pData);
		Log.i(TAG, "==== Verify102UserKey ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean Verify1608ReadKey(int wBlkNo, int wOffset,
			byte[] pData) {

		int t = AT88sc_Api.icc1608VerifyKey_Api((byte) 1, pData,
				(byte) wBlkNo);
		Log.i(TAG, "==== Verify1608ReadKey ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean Verify1608WriteKey(int wBlkNo, int wOffset,
			byte[] pData) {

		int t = AT88sc_Api.icc1608VerifyKey_Api((byte) 2, pData,
				(byte) wBlkNo);
		Log.i(TAG, "==== Verify1608WriteKey ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean VerifyPSW(int wlen, byte[] pBuf) {

		MemCardInfo memCardInfo = new MemCardInfo();
		memCardInfo.CardNo = 0;
		MemCardPwd memCardPwd = new MemCardPwd();
		memCardPwd.CheckOrModify = 0;
		memCardPwd.OldPwd = ByteUtils.subBytes(pBuf, 0, wlen);
		MemCardOut memCardOut = new MemCardOut();
		int t = Ic_Api.MemIccPwdProc_Api(memCardInfo, memCardPwd, memCardOut);
		Log.i(TAG, "==== VerifyPSW ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean WriteCPU0AFile(Handler handler, int sfi, String length, String content) {

		Log.i(TAG, "==== WriteCPU0AFile ==== ");
		try {
			mCpuZR.Write0AFile(sfi, length, content);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_WRITE0A);
			return false;
		}
		return true;
	}

	@Override
	public int WriteCPUCardGas(Handler handler, String typeCpu, String irsBcd6,
			String last9Gas) {

		Log.i(TAG, "==== WriteCPUCardGas ==== ");
		int re = 0;
		try {
			re = mCpuZR.WriteCPUCardGas(typeCpu, irsBcd6, last9Gas);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
			return 999;
		}
		return re;
	}

	@Override
	public boolean WriteCPUCommonFile(Handler handler, int sfi, String len,
			String data) {

		Log.i(TAG, "==== WriteCPUCommonFile ==== ");
		try {
			mCpuZR.WriteCommonFile(sfi, len, data);
		} catch (CardException e) {
			EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_NOTWRITE15);
			return false;
		}
		return true;
	}

	@Override
	public boolean WriteDataOf102Card(int wBlkNo, int offset, int writelength,
			byte[] pDataOut) {

		int t = AT88sc_Api.icc102WriteAppArea_Api(wBlkNo, offset, writelength,
				pDataOut);
		Log.i(TAG, "==== WriteDataOf102Card ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean WriteDataOf1608Card(int wBlkNo, int offset, int writelength,
			byte[] pDataOut) {

		int t = AT88sc_Api.icc1608Write((byte) wBlkNo, (byte) offset,
				ByteUtils.subBytes(pDataOut, 0, writelength));
		Log.i(TAG, "==== WriteDataOf1608Card ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean WriteDataOf24Card(int wAddr, int writelength, byte[] pData) {

		Log.i(TAG, "==== WriteDataOf24Card ====");
		AT24C_Api.checkType_Api();
		final int COUNT = 8;
		byte[] tempWriteArray = null;
		for (int i = 0; i < writelength / COUNT; i++) {
			tempWriteArray = new byte[COUNT];
			System.arraycopy(pData, i * COUNT, tempWriteArray, 0, COUNT);
			int t = AT24C_Api.write_Api(wAddr + i * COUNT, tempWriteArray,
					COUNT);
			if (t != 0) {
				return false;
			}
		}

		return true;

	}

	@Override
	public boolean WriteDataOf442Card(int wAddr, int writelength,
			byte[] pDataIn) {

		MemCardInfo memCardInfo = new MemCardInfo();
		memCardInfo.CardNo = 0;
		MemCardOut memCardOut = new MemCardOut();
		int t = Ic_Api.MemIccWriteData_Api(memCardInfo, pDataIn, wAddr,
				writelength, memCardOut);
		Log.i(TAG, "==== WriteDataOf442Card ==== " + t);
		if (t == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String GetTerminalID() {
		return "000000000000";
	}

	@Override
	public String GetTerminalIDEx() {
		return "000000000000";
	}

	@Override
	public int getCPUCardFactory() {
		Log.i(TAG, "==== getCPUCardFactory ==== ");
		String simtity = "00A4000002DF01";
		String re = htPosSendApdu(simtity, 3000, false);
		if (SelectCardOK(re)) {
			return UtilsMacroDef.FACTORY_ZR;
		}
		simtity = "00A40000023F02";
		re = htPosSendApdu(simtity, 3000, false);
		if (SelectCardOK(re)) {
			return UtilsMacroDef.FACTORY_CN_QL;
		}
		simtity = "00A40000023F01";
		re = htPosSendApdu(simtity, 3000, false);
		if (SelectCardOK(re)) {
			return UtilsMacroDef.FACTORY_CN_JE;
		}
		simtity = "00A4040010424A47415347464350554B414249414F";
		re = htPosSendApdu(simtity, 3000, false);
		if (SelectCardOK(re)) {
			return UtilsMacroDef.FACTORY_TX;
		}
		return UtilsMacroDef.FACTORY_UNKNOWN;
	}

}
