/*
 * Holds the parameters for card recycling, filled from a string-keyed map with the RKEY_ZR_
 * constants plus CKEY_SID. Handler and device entries are cast and may be null. The nine string
 * entries go through toString, so a missing one throws NullPointerException. mEnvir, mReadInfo and
 * mWriteInfo are never read from the map. They keep their defaults until a setter changes them,
 * which lets callers record card read and write results on the same object.
 */
package com.lantafen.utils;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utilsEnum.EnumMapKey;

import java.util.Map;

/**
 * 
 * 回收卡操作依赖的参数
 *
 */
public class UtilsBeanRecycle {

	private Handler mhWnd = null;
	private IDevices mOpCard = null;
	private String mServerIP = "";
	private String mTerminalType = "";
	protected String mCardType = "";
	protected String mCompCode = "";
	protected String mCustCode = "";
	protected String mMeterID = "";
	protected String mCardNo = "";
	protected String mGasCount = "";
	/**
	 * The constructor never fills these two fields, so they stay empty strings until setmReadInfo
	 * or setmWriteInfo is called.
	 */
	protected String mReadInfo = "";
	protected String mWriteInfo = "";
	/**
	 * Not taken from the map, so it stays "2" unless setmEnvir is called.
	 */
	protected String mEnvir = "2";// >1------------> 卡密文数据 用于注销 >2-------------> 普通数据
	private String mSID = "";

	/**
	 * Every key except the SID uses the RKEY_ZR_ prefix, so a map built for another operation's
	 * keys will fail here with NullPointerException on the first string lookup.
	 */
	public UtilsBeanRecycle(Map<String, Object> maps) {
		this.mhWnd = (Handler) maps.get(EnumMapKey.RKEY_ZR_HANDLER.toString());
		this.mOpCard = (IDevices) maps.get(EnumMapKey.RKEY_ZR_OPERATION.toString());
		this.mServerIP = maps.get(EnumMapKey.RKEY_ZR_SERVERIP.toString()).toString();
		this.mTerminalType = maps.get(EnumMapKey.RKEY_ZR_SYSTYPE.toString()).toString();
		mCompCode = maps.get(EnumMapKey.RKEY_ZR_COMPCODE.toString()).toString();
		mCustCode = maps.get(EnumMapKey.RKEY_ZR_CUSTCODE.toString()).toString();
		mCardNo = maps.get(EnumMapKey.RKEY_ZR_CARDNO.toString()).toString();
		mGasCount = maps.get(EnumMapKey.RKEY_ZR_GASCOUNT.toString()).toString();
		mMeterID = maps.get(EnumMapKey.RKEY_ZR_METERID.toString()).toString();
		mCardType = maps.get(EnumMapKey.RKEY_ZR_CARDTYPE.toString()).toString();
		// The SID is the one value shared with the other beans through CKEY_SID.
		mSID = maps.get(EnumMapKey.CKEY_SID.toString()).toString();
	}

	public Handler getMhWnd() {
		return mhWnd;
	}

	public String getmCardNo() {
		return mCardNo;
	}

	public String getmCardType() {
		return mCardType;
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

	public String getmMeterID() {
		return mMeterID;
	}

	public IDevices getmOpCard() {
		return mOpCard;
	}

	public String getmReadInfo() {
		return mReadInfo;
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

	public String getmWriteInfo() {
		return mWriteInfo;
	}

	public void setMhWnd(Handler mhWnd) {
		this.mhWnd = mhWnd;
	}

	public void setmCardNo(String mCardNo) {
		this.mCardNo = mCardNo;
	}

	public void setmCardType(String mCardType) {
		this.mCardType = mCardType;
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

	public void setmMeterID(String mMeterID) {
		this.mMeterID = mMeterID;
	}

	public void setmOpCard(IDevices mOpCard) {
		this.mOpCard = mOpCard;
	}

	public void setmReadInfo(String mReadInfo) {
		this.mReadInfo = mReadInfo;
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

	public void setmWriteInfo(String mWriteInfo) {
		this.mWriteInfo = mWriteInfo;
	}

}
