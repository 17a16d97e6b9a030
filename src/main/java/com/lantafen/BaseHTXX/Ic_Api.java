/*
 * Drives contact card slots through a shared SmartCard handle and SLE4442 memory cards through an
 * SLE4442 handle created on demand. The slot number is the low nibble of port. IccInit_Api powers
 * a slot on and marks it in mIcOpenFlag, and IccIsoCommand_Api and IccPowerOff_Api act only on
 * marked slots. IccIsoCommand_Api sends the APDU and parses the reply, and it follows status words
 * with GET RESPONSE unless bit 0x80 of vccFlags was set at init. The memory-card read, write, key
 * and retry-count calls use the sle4442 field directly, so MemIccPowerOn_Api or MemIccCheck_Api
 * must run first.
 */
package com.lantafen.BaseHTXX;

import android.util.Log;

import cn.com.lornelix.PosManager;
import cn.com.lornelix.SLE4442;
import cn.com.lornelix.SmartCard;

import com.melmerio.trans.api.SystemApi;
import com.melmerio.trans.api.jni.C;
import com.melmerio.trans.api.struct.ApduResp;
import com.melmerio.trans.api.struct.ApduSend;
import com.melmerio.trans.api.struct.MemCardInfo;
import com.melmerio.trans.api.struct.MemCardOut;
import com.melmerio.trans.api.struct.MemCardPwd;
import com.melmerio.utils.ByteUtils;

public class Ic_Api {

	static final String TAG = "MS_INFO";

	static SmartCard mIcM = PosManager.create().smartCard();
	/**
	 * Open marker per slot 0 to 2; a successful IccInit_Api sets it to 1 and IccPowerOff_Api
	 * resets it to 0.
	 */
	static int mIcOpenFlag[] = new int[3];

	public static final int AT88SC102 = 1;
	public static final int AT88C1608 = 3;
	public static final int SLE44X2 = 4;
	public static final int CPUCARD = 7;
	public static final int AT24C02 = 9;

	static final int MAXPORT = 3;

	/**
	 * 0 when bit 0x80 of vccFlags was set at the last IccInit_Api and 1 otherwise; when it is 0,
	 * IccIsoCommand_Api returns the first reply without following 61xx, 6Cxx or 6283.
	 */
	private static int mAutoFlag;

	static byte g_autosend;

	/**
	 * Returns 0 only for slot 0 with a present card; a nonzero slot or any presence result other
	 * than 1 gives 1, after the delay in either case.
	 */
	public static int IccDetect_Api(int port) {
		SystemApi.Delay_Api(50);
		int CardNo = ChangeCardNo(port);
		if (CardNo > 0) {
			return 1;
		}
		int ret = mIcM.queryPresence(CardNo);
		if (ret != 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * A positive driver type is returned as is; otherwise slot 0 is powered on as a CPU card
	 * (vccFlags 1), giving CPUCARD on success or -2 on failure.
	 */
	public static int IccGetCardType_Api() {
		int ret = -1;

		ret = mIcM.queryCardType();
		if (ret <= 0) {
			int open = IccInit_Api(0, 1, new byte[1024], new byte[16]);
			if (open == 0) {
				return CPUCARD;
			} else {
				Log.e(TAG, TAG + " IccGetCardType_Api, queryCardType Ret = " + ret);
				return -2;
			}
		}

		return ret;
	}

	public static int IccInit_Api(int port, int vccFlags, byte[] atr, byte[] atrLen) {
		int CardNo = 0;
		// The low nibble of vccFlags picks the voltage (1, 2 or 3), and bits 4 to 6 of port give a
		// mode in which 4 sets 38400 baud; e.g. port 0x40 gives slot 0 and mode 4.
		int VccTemp = vccFlags & 0x0F;
		int mode = (port >> 4) & 0x07;

		if ((atr == null) || (atrLen == null)) {
			// Returns 238 for a null buffer, 1 for any other failure and 0 on success.
			return 238;
		}

		if ((vccFlags & 0x80) != 0) {
			mAutoFlag = 0;
		} else {
			mAutoFlag = 1;
		}

		CardNo = ChangeCardNo(port);

		if (CardNo >= MAXPORT) {
			return 1;
		}

		if ((VccTemp < 0x01) || (VccTemp > 0x03))
			return 1;

		// Voltage init runs inside the log call: slot 0 maps 1, 2 and 3 to 1.8 V, 3.0 V and the
		// default voltage, and other slots use the no-argument init.
		Log.i(TAG, "--->>VccTemp: " + VccTemp + "  <<<init: " + (CardNo == 0 ?
				(VccTemp == 0x01 ? mIcM.init(SmartCard.VoltageType.V1_8) : (VccTemp == 0x02 ? mIcM.init(SmartCard.VoltageType.V3_0) : (VccTemp == 0x03 ? mIcM.init(SmartCard.VoltageType.DEFAULT) : 0))) : mIcM.init()));  // 初始电压
		if (mode == 4) {
			mIcM.samSetBaudrate(CardNo, 38400);
		}

		int open = mIcM.open(CardNo, null);// open
		// -112 is accepted as an already opened slot
		if (open < 0 && open != -112) {
			Log.e(TAG, TAG + " IccInit_Api, open Ret = " + open);
			mIcM.close(CardNo);
			return 1;
		}

		// A non-positive ATR length powers the slot off and closes it, leaving its open marker
		// unchanged.
		int len = mIcM.powerOn(CardNo, atr, null);
		if (len <= 0) {
			Log.e(TAG, TAG + " IccInit_Api, powerOn Ret = " + len);

			mIcM.powerOff(CardNo);
			mIcM.close(CardNo);
			return 1;
		}

		int icclen = len;
		C.short2lArry(atrLen, (short) icclen);

		mIcM.enableAutoReply(CardNo, false);    // 是否允许自动应答 false
		mIcOpenFlag[CardNo] = 1;
		return 0;
	}

	public static void IccIsoCommand_Api(int port, ApduSend apduSend, ApduResp apduRecv) {
		int CardNo = 0;

		if ((apduSend == null) || (apduRecv == null)) {
			return;
		}

		CardNo = ChangeCardNo(port);

		if (CardNo >= MAXPORT) {
			return;
		}

		//判断是否打开端口
		if (mIcOpenFlag[CardNo] == 0) {
			Log.i(TAG, "mIcOpenFlag[CardNo] == 0");
			return;
		}

		// class byte used for the automatic GET RESPONSE
		byte cla = (byte) (apduSend.Command[0] & 0xF0);
		// E.g. CLA 0x81 gives 0x01 and CLA 0xC0 gives 0.
		if (cla != 0x00 && cla != (byte) 0x80 && cla != (byte) 0x90 && cla != (byte) 0xA0) {
			g_autosend = 0;
		} else {
			g_autosend = (byte) (apduSend.Command[0] & 0x03);
		}

		int end = 0;
		int lenOut = 0;
		int warning6283 = 0;
		do {
			// Each pass rebuilds the command as 4 header bytes, a two-byte Lc, Lc data bytes and a
			// two-byte Le, e.g. Lc 5 yields 4+2+5+2 = 13 bytes.
			byte[] sendbuf = new byte[1024];
			byte[] sendbuf_len = new byte[2];
			ByteUtils.memcpy(sendbuf, 0, apduSend.Command, 0, 4);//0-3
			C.short2lArry(sendbuf_len, apduSend.Lc);
			ByteUtils.memcpy(sendbuf, 4, sendbuf_len, 0, 2);
			end = 4 + 2;// 4-5
			if (apduSend.Lc > 0) {
				ByteUtils.memcpy(sendbuf, end, apduSend.DataIn, 0, apduSend.Lc);
				end = end + apduSend.Lc;// 6-...
			}
			C.short2lArry(sendbuf_len, apduSend.Le);
			ByteUtils.memcpy(sendbuf, end, sendbuf_len, 0, 2);
			end = end + 2;
			byte[] send_data = ByteUtils.subBytes(sendbuf, 0, end);
			byte[] dataOut = new byte[1024];

			// A thrown error becomes an empty reply, which the length check below marks as failed.
			try{
				lenOut = mIcM.transmit(CardNo, send_data, dataOut);
			}catch (Throwable e){
				Log.i(TAG, "--->>mIcM.transmit: "+ e.getMessage());
				e.printStackTrace();
				lenOut = 0;
			}

			if (lenOut == 85){
				System.out.println();
			}

			// Two bytes or fewer mark the reply as failed with 0xAA and end the exchange.
			if (lenOut <= 2) {
				apduRecv.readCardDataOk = (byte) 0xAA;
				return;
			}

			// 解析返回的数据
			short respLen = C.lArry2short(dataOut);
			// The reply is a two-byte data length, then the data, then SW1 and SW2; a negative
			// length or one that overruns either buffer fails with 0xAA.
			if (respLen < 0 || 2 + respLen + 2 > dataOut.length || respLen > apduRecv.dataOut.length) {
				apduRecv.readCardDataOk = (byte) 0xAA;
				return;
			}
			apduRecv.readCardDataOk = 1;
			apduRecv.lenOut = respLen;
			ByteUtils.memcpy(apduRecv.dataOut, 0, dataOut, 2, apduRecv.lenOut);
			end = 2 + apduRecv.lenOut;

			apduRecv.sWA = dataOut[end ++];
			apduRecv.sWB = dataOut[end];
			if (mAutoFlag == 0) {
				break;
			}

			// 6283 resends as GET RESPONSE with Le 0 and records the warning; 61xx resends GET
			// RESPONSE with Le set to unsigned SW2 (0x90 gives 144); 6Cxx repeats the same command
			// with that Le; any other status ends the loop.
			if ((apduRecv.sWA == 0x62) && (apduRecv.sWB == (byte) 0x83)) {
				apduSend.Command[0] = g_autosend;
				apduSend.Command[1] = (byte) 0xC0;
				apduSend.Command[2] = (byte) 0x00;
				apduSend.Command[3] = (byte) 0x00;
				apduSend.Lc = 0;
				apduSend.Le = 0;
				warning6283 = 1;
			} else if (apduRecv.sWA == 0x61) {
				apduSend.Command[0] = g_autosend;
				apduSend.Command[1] = (byte) 0xC0;
				apduSend.Command[2] = (byte) 0x00;
				apduSend.Command[3] = (byte) 0x00;
				apduSend.Lc = 0;
				apduSend.Le = (short) C.u8(apduRecv.sWB);
			} else if (apduRecv.sWA == 0x6C) {
				apduSend.Le = (short) C.u8(apduRecv.sWB);
			} else {
				break;
			}
		} while (true);

		// A successful final reply still reports 6283 if that warning came up on any pass.
		if ((apduRecv.readCardDataOk == 1) && (warning6283 != 0)) {
			apduRecv.sWA = (byte) 0x62;
			apduRecv.sWB = (byte) 0x83;
			apduRecv.readCardDataOk = 1;
		}
		return;
	}

	/**
	 * Powers off and closes only a slot marked open, then clears its marker whatever the driver
	 * returned.
	 */
	public static void IccPowerOff_Api(int port) {
		int Ret = -1;
		int CardNo = 0;

		CardNo = ChangeCardNo(port);

		if (CardNo >= MAXPORT) {
			return;
		}

		//判断是否打开端口
		if (mIcOpenFlag[CardNo] == 0) {
			return;
		}

		Ret = mIcM.powerOff(CardNo);//下电
		int close = mIcM.close(CardNo);
		mIcOpenFlag[CardNo] = 0;

		Log.i(TAG, TAG + " IccPowerOff_Api, close = " + close + " ,powerOff = " + Ret);
	}

	static int ChangeCardNo(int port) {
		return port & 0x0F;
	}

	private static SLE4442 sle4442;   // SLE4442

	/**
	 * Needs card number 0 and a present card, opens the SLE4442 handle and copies the ATR into
	 * MemCardOut; with RstFlag 1 it closes, reopens and refreshes the ATR. The type query may
	 * itself try a CPU-card power-on of slot 0. Returns 1 for no card or a failed open, 2 for a
	 * failed reset, and 0 otherwise.
	 */
	public static int MemIccCheck_Api(MemCardInfo cardInfo, int RstFlag, MemCardOut MemCardOut) {
		int open = 1;
		int cardNo = cardInfo.getCardNo();
		if (cardNo != 0) {
			return 1;
		}
		int ret = -1;
		//检测是否有卡
		ret = mIcM.queryPresence(cardInfo.getCardNo());
		if (ret != 1) {           //不在位
			return 1;
		}
		if (ret == 1) {
			Log.e(TAG, " 卡座有卡  ");
		}
		//检测卡类型
		ret = IccGetCardType_Api();
		Log.e(TAG, "----memCard 检卡类型 ret == " + ret);
		open = sle44XXPowerOn(ret);
		if (open != 1) {
			Log.e(TAG, "----memCard 检卡上电失败  open == " + open);
			return 1;
		}
		getATRData(MemCardOut);//获取ARTData 放入数组
		//复位
		if (RstFlag == 1) {
			if (sle4442 == null) {
				return 2;
			}
			int reclose = sle4442.close();
			if (reclose != 1) {
				Log.e(TAG, "---memCard 复位失败 reclose==" + reclose);
				return 2;
			}
			int reopen = sle4442.open();
			getATRData(MemCardOut);
			if (reopen != 1) {
				Log.e(TAG, "---memCard 复位失败 reopen==" + reopen);
				return 2;
			}
		}
		return 0;
	}

	//上电
	public static int MemIccPowerOn_Api(MemCardInfo cardInfo) {
		if (sle4442 == null) {
			sle4442 = PosManager.create().sle4442();
		}
		int ret = sle4442.open();
		// -112 is accepted as an already opened card
		if (ret != 1 && ret != -112) {
			Log.e(TAG, " MemCard open error ret==" + ret);
			return 1;
		}
		return 0;
	}

	//下电
	public static int MemIccPowerOff_Api(MemCardInfo memCardInfo) {
		// Drops the handle after any close attempt, so the next power-on or check creates a new
		// one; returns 0 only when close reported 1.
		if (sle4442 != null) {
			int ret = sle4442.close();
			if (ret == 1) {
				sle4442 = null;
				return 0;
			} else {
				sle4442 = null;
				Log.e(TAG, " Mem close ret==" + ret);
				return 1;
			}
		} else {
			Log.e(TAG, " Mem close sle4442=null , open again");
			return 1;
		}
	}


	//4442剩余可校验密码次数
	public static int Mem4442IccGetPwdCount_Api(MemCardOut memCardOut){
		// Stores the remaining retry count, cut to one byte, in the first output byte and returns
		// 0 for a non-negative count.
		int retry =  sle4442.remainCheckTime();
		memCardOut.getOutBufHex()[0] = (byte) retry;
		if (retry >= 0){
			return 0;
		}
		return 1;
	}

	//校验密钥
	public static int MemIccPwdProc_Api(MemCardInfo cardInfo, MemCardPwd memCardPwd, MemCardOut memCardOut) {
		int cardNo = cardInfo.getCardNo();
		if (cardNo != 0) {
			return 1;
		}
		int ret = -1;
		// Mode 0 only verifies the old key, and mode 1 verifies it and then replaces it with the
		// new key; any other mode does nothing and returns 0.
		if (memCardPwd.getCheckOrModify() == 0) {
			ret = sle4442.verifyKey(memCardPwd.getOldPwd());
			getATRData(memCardOut);
			if (ret != 1) {
				Log.e(TAG, "memCard 校验  error ret == " + ret);
				return 1;
			}
		}
		if (memCardPwd.getCheckOrModify() == 1) {
			ret = sle4442.verifyKey(memCardPwd.getOldPwd());
			if (ret != 1) {
				Log.e(TAG, "memCard 校验  error ret == " + ret);
				return 1;
			}
			ret = sle4442.modifyKey(memCardPwd.getOldPwd(), memCardPwd.getNewPwd());
			getATRData(memCardOut);
			if (ret != 1) {
				Log.e(TAG, "memCard 修改密码  error ret == " + ret);
				return 1;
			}
			Log.e(TAG, "----memCard 修改密钥成功 ----");
		}
		return 0;
	}

	//读卡
	public static int MemIccReadData_Api(MemCardInfo cardInfo, int offset, int readLen, MemCardOut memCardOut) {
		int cardNo = cardInfo.getCardNo();
		if (cardNo != 0) {
			return 1;
		}
		byte[] readData = new byte[readLen];
		// Offset is cast to a byte, so 256 wraps to 0; on success the output buffer is replaced by
		// the read data and the length is set to the driver count.
		int readret = sle4442.read((byte) 0x00, (byte) offset, readData, readLen);
		if (readret > 0) {
			memCardOut.setOutBufHex(readData);
			memCardOut.setOutLen(readret);
		} else {
			Log.e(TAG, "memCard read error ret==" + readret);
			return 1;
		}
		return 0;
	}

	//写卡
	public static int MemIccWriteData_Api(MemCardInfo cardInfo, byte[] data, int offset, int writeLen, MemCardOut memCardOut) {
		int cardNo = cardInfo.getCardNo();
		if (cardNo != 0) {
			return 1;
		}
		Log.e(TAG, "4442 card MemIccWriteData_Api WriteLen == " + writeLen + " // " + data.length);
		// E.g. writeLen 40 with 32 bytes of data writes 32.
		if (writeLen > data.length) {
			writeLen = data.length;
		}
		int ret = sle4442.wirte((byte) 0x00, (byte) offset, ByteUtils.subBytes(data, 0, writeLen), writeLen);
		// The ATR overwrites memCardOut before the result check, even when the write fails.
		getATRData(memCardOut);
		if (ret != 1) {
			Log.e(TAG, "memCard write error ret==" + ret);
			return 1;
		}
		return 0;
	}


	/**
	 * Copies 4 ATR bytes to the start of the output buffer and sets the output length to 4.
	 */
	private static void getATRData(MemCardOut MemCardOut) {
		byte[] dataATR = new byte[4];
		sle4442.getATR(dataATR, 4);
		System.arraycopy(dataATR, 0, MemCardOut.getOutBufHex(), 0, 4);
		MemCardOut.setOutLen(4);
	}

	/**
	 * Ignores cardType and opens the SLE4442 handle, creating it first if needed; MemIccCheck_Api
	 * counts only a result of 1 as success.
	 */
	private static int sle44XXPowerOn(int cardType) {
		if (sle4442 == null) {
			sle4442 = PosManager.create().sle4442();
		}
		return sle4442.open();
	}


}
