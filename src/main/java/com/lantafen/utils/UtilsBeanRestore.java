/*
 * Holds the parameters for the gas-loss operation, filled from a string-keyed map with the
 * AKEY_ZR_ constants plus CKEY_SID. Handler and device are cast and may stay null, and the ten
 * string entries each need a non-null value or construction throws NullPointerException.
 * mGasCount, mEnvir, mReadInfo and mWriteInfo are not loaded from the map. They keep their
 * defaults until their setters run, so callers must set the gas count themselves before reading
 * it.
 */
package com.lantafen.utils;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utilsEnum.EnumMapKey;

import java.util.Map;

/**
 * 
 * 气损操作依赖的参数
 *
 */
public class UtilsBeanRestore {

	private Handler mhWnd = null;
	private IDevices mOpCard = null;
	private String mServerIP = "";
	private String mTerminalType = "";
	protected String mCardType = "";
	protected String mCompCode = "";
	protected String mCustCode = "";
	protected String mMeterID = "";
	protected String mCardNo = "";
	/**
	 * The constructor never assigns this, so getmGasCount returns "" until setmGasCount is called.
	 */
	protected String mGasCount = "";
	/**
	 * Filled from the AKEY_ZR_PRICE entry. Only this bean and no other bean here carries a price
	 * or an operation type.
	 */
	protected String mPrice = "";
	protected String mOperType = "";
	/**
	 * Both start empty and are only changed through their setters.
	 */
	protected String mReadInfo = "";
	protected String mWriteInfo = "";
	/**
	 * Not read from the map, so it keeps the value "2" unless setmEnvir changes it.
	 */
	protected String mEnvir = "2";// >1------------> 卡密文数据 用于注销 >2-------------> 普通数据
	private String mSID = "";

	/**
	 * Lookups run in order, and the first absent string key throws. The handler and device casts
	 * throw ClassCastException only if the map holds an object of another type under those keys.
	 */
	public UtilsBeanRestore(Map<String, Object> maps) {
		this.mhWnd = (Handler) maps.get(EnumMapKey.AKEY_ZR_HANDLER.toString());
		this.mOpCard = (IDevices) maps.get(EnumMapKey.AKEY_ZR_OPERATION.toString());
		this.mServerIP = maps.get(EnumMapKey.AKEY_ZR_SERVERIP.toString()).toString();
		this.mTerminalType = maps.get(EnumMapKey.AKEY_ZR_SYSTYPE.toString()).toString();
		mCompCode = maps.get(EnumMapKey.AKEY_ZR_COMPCODE.toString()).toString();
		mCustCode = maps.get(EnumMapKey.AKEY_ZR_CUSTCODE.toString()).toString();
		mOperType = maps.get(EnumMapKey.AKEY_ZR_OPERTYPE.toString()).toString();
		mMeterID = maps.get(EnumMapKey.AKEY_ZR_METERID.toString()).toString();
		mCardNo = maps.get(EnumMapKey.AKEY_ZR_CARDNO.toString()).toString();
		mCardType = maps.get(EnumMapKey.AKEY_ZR_CARDTYPE.toString()).toString();
		mPrice = maps.get(EnumMapKey.AKEY_ZR_PRICE.toString()).toString();
		// The SID comes from CKEY_SID, the key the other three beans also use.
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

	public String getmOperType() {
		return mOperType;
	}

	public String getmPrice() {
		return mPrice;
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

	public void setmOperType(String mOperType) {
		this.mOperType = mOperType;
	}

	public void setmPrice(String mPrice) {
		this.mPrice = mPrice;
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
