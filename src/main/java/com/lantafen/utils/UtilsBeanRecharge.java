/*
 * Holds the parameters for a recharge. The constructor fills them once from a string-keyed map
 * using the CKEY_ constants, and the getters and setters then read or replace them. The handler
 * and device entries are only cast, so they may be absent and stay null. Every string entry goes
 * through toString, so any of the thirteen string keys being absent or null throws
 * NullPointerException during construction. The field defaults, including mEnvir "1", are always
 * overwritten by the constructor.
 */
package com.lantafen.utils;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utilsEnum.EnumMapKey;

import java.util.Map;

/**
 * 
 * 补气操作依赖的参数
 * 
 */
public class UtilsBeanRecharge {

	private Handler mhWnd = null;
	private IDevices mOpCard = null;
	private String mServerIP = "";
	private String mTerminalType = "";
	private String mCustCode = "";
	private String mCompCode = "";
	private String mCardNo = "";
	private String mCardTypeMaster = "";
	private String mCardTypeSlave = "";
	private String mGasCount = "";
	private String mPayMoney = "";
	/*
	 * >1------------> 开户 >2------------> 抄表 默认为开户，在抄表时将其修改为‘2’
	 */
	private String mEnvir = "1";
	// 发行卡时需要
	private String mMeterSeq = "";
	/**
	 * Filled from the CKEY_OLDORGCODE entry, so the map key name and the field name differ. Search
	 * for the key when tracing where this value comes from.
	 */
	private String mOldCompCode = "";
	private String mSID = "";

	/**
	 * Keys are read in a fixed order, and the first missing string key stops construction with
	 * NullPointerException. The later fields are then never assigned, but the object is discarded
	 * anyway.
	 */
	public UtilsBeanRecharge(Map<String, Object> maps) {

		this.mhWnd = (Handler) maps.get(EnumMapKey.CKEY_HANDLER.toString());
		this.mOpCard = (IDevices) maps.get(EnumMapKey.CKEY_OPERATION.toString());
		this.mServerIP = maps.get(EnumMapKey.CKEY_SERVERIP.toString()).toString();
		this.mTerminalType = maps.get(EnumMapKey.CKEY_SYSTYPE.toString()).toString();
		this.mCustCode = maps.get(EnumMapKey.CKEY_CUSTCODE.toString()).toString();
		this.mCompCode = maps.get(EnumMapKey.CKEY_COMPCODE.toString()).toString();
		this.mCardNo = maps.get(EnumMapKey.CKEY_CARDNO.toString()).toString();
		this.mCardTypeMaster = maps.get(EnumMapKey.CKEY_MASTER.toString()).toString();
		this.mCardTypeSlave = maps.get(EnumMapKey.CKEY_SLAVE.toString()).toString();
		this.mGasCount = maps.get(EnumMapKey.CKEY_GASCOUNT.toString()).toString();
		this.mPayMoney = maps.get(EnumMapKey.CKEY_PAYMONEY.toString()).toString();
		this.mMeterSeq = maps.get(EnumMapKey.CKEY_METERSEQ.toString()).toString();
		// This replaces the "1" default with whatever the caller stored, so the mode depends
		// entirely on the map contents.
		this.mEnvir = maps.get(EnumMapKey.CKEY_ENVIR.toString()).toString();
		this.mOldCompCode = maps.get(EnumMapKey.CKEY_OLDORGCODE.toString()).toString();
		// The same CKEY_SID key is read by the activate, recycle and restore beans.
		this.mSID = maps.get(EnumMapKey.CKEY_SID.toString()).toString();
	}

	public Handler getMhWnd() {
		return mhWnd;
	}

	public String getmCardNo() {
		return mCardNo;
	}

	public String getmCardTypeMaster() {
		return mCardTypeMaster;
	}

	public String getmCardTypeSlave() {
		return mCardTypeSlave;
	}

	public String getmCompCode() {
		return mCompCode;
	}

	public String getmCustCode() {
		return mCustCode;
	}

	public String getmEnvir() {
		return mEnvir;
	}

	public String getmGasCount() {
		return mGasCount;
	}

	public String getmMeterSeq() {
		return mMeterSeq;
	}

	public String getmOldCompCode() {
		return mOldCompCode;
	}

	public IDevices getmOpCard() {
		return mOpCard;
	}

	public String getmPayMoney() {
		return mPayMoney;
	}

	public String getmSID() {
		return mSID;
	}

	public String getmServerIP() {
		return mServerIP;
	}

	public String getmTerminalType() {
		return mTerminalType;
	}

	public void setMhWnd(Handler mhWnd) {
		this.mhWnd = mhWnd;
	}

	public void setmCardNo(String mCardNo) {
		this.mCardNo = mCardNo;
	}

	public void setmCardTypeMaster(String mCardTypeMaster) {
		this.mCardTypeMaster = mCardTypeMaster;
	}

	public void setmCardTypeSlave(String mCardTypeSlave) {
		this.mCardTypeSlave = mCardTypeSlave;
	}

	public void setmCompCode(String mCompCode) {
		this.mCompCode = mCompCode;
	}

	public void setmCustCode(String mCustCode) {
		this.mCustCode = mCustCode;
	}

	public void setmEnvir(String mEnvir) {
		this.mEnvir = mEnvir;
	}

	public void setmGasCount(String mGasCount) {
		this.mGasCount = mGasCount;
	}

	public void setmMeterSeq(String mMeterSeq) {
		this.mMeterSeq = mMeterSeq;
	}

	public void setmOldCompCode(String mOldCompCode) {
		this.mOldCompCode = mOldCompCode;
	}

	public void setmOpCard(IDevices mOpCard) {
		this.mOpCard = mOpCard;
	}

	public void setmPayMoney(String mPayMoney) {
		this.mPayMoney = mPayMoney;
	}

	public void setmSID(String mSID) {
		this.mSID = mSID;
	}

	public void setmServerIP(String mServerIP) {
		this.mServerIP = mServerIP;
	}

	public void setmTerminalType(String mTerminalType) {
		this.mTerminalType = mTerminalType;
	}

}
