/*
 * Holds the parameters for account opening and card issuing. The constructor copies each one out
 * of a string-keyed map, and the getters and setters then expose and replace them. The handler and
 * device entries are only cast. Every other entry has toString called on it, so a key that is
 * missing or maps to null makes construction throw NullPointerException. The mEnvir default of "1"
 * is always replaced by the map value, so the default only matters if the field is read before the
 * constructor finishes.
 */
package com.lantafen.utils;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utilsEnum.EnumMapKey;

import java.util.Map;

/**
 * 
 * 开户操作与发行卡操作依赖的参数
 *
 */
public class UtilsBeanActivate {

	private Handler mhWnd = null;
	private IDevices mOpCard = null;
	private String mServerIP = "";
	private String mTerminalType = "";
	private String mCustCode = "";
	private String mGasCount = "";
	private String mPayMoney = "";
	private String mCardTypeMaster = "";
	private String mCardTypeSlave = "";
	/*
	 * >1------------> 开户 >2------------> 抄表 默认为开户，在抄表时将其修改为‘2’
	 */
	private String mEnvir = "1";
	// 发行卡时需要
	private String mMeterSeq = "";
	/**
	 * Unlike the other fields this one is protected, so subclasses and classes in the same package
	 * can reach it directly without the setter.
	 */
	protected String mMeterType = "";
	private String mSID = "";

	/**
	 * A missing handler or device key leaves that field null, because casting null succeeds. An
	 * entry of the wrong type throws ClassCastException. All eleven string entries must be present
	 * and non-null.
	 */
	public UtilsBeanActivate(Map<String, Object> maps) {
		this.mhWnd = (Handler) maps.get(EnumMapKey.IKEY_ZR_HANDLER.toString());
		this.mOpCard = (IDevices) maps.get(EnumMapKey.IKEY_ZR_OPERATION.toString());
		this.mServerIP = maps.get(EnumMapKey.IKEY_ZR_SERVERIP.toString()).toString();
		this.mTerminalType = maps.get(EnumMapKey.IKEY_ZR_SYSTYPE.toString()).toString();
		this.mCustCode = maps.get(EnumMapKey.IKEY_ZR_CUSTCODE.toString()).toString();
		this.mGasCount = maps.get(EnumMapKey.IKEY_ZR_GASCOUNT.toString()).toString();
		this.mPayMoney = maps.get(EnumMapKey.IKEY_ZR_PAYMONEY.toString()).toString();
		this.mCardTypeMaster = maps.get(EnumMapKey.IKEY_ZR_MASTER.toString()).toString();
		this.mCardTypeSlave = maps.get(EnumMapKey.IKEY_ZR_SLAVE.toString()).toString();
		this.mEnvir = maps.get(EnumMapKey.IKEY_ZR_ENVIR.toString()).toString();
		this.mMeterSeq = maps.get(EnumMapKey.IKEY_ZR_METERSEQ.toString()).toString();
		// This is the only value looked up by a literal key rather than an EnumMapKey constant, so
		// callers must store it under exactly "METERTYPE".
		this.mMeterType = maps.get("METERTYPE").toString();
		// The SID uses CKEY_SID, the same key the recharge, recycle and restore beans read, so one
		// map entry can serve all four beans.
		this.mSID = maps.get(EnumMapKey.CKEY_SID.toString()).toString();
	}

	public Handler getMhWnd() {
		return mhWnd;
	}

	public String getmCardTypeMaster() {
		return mCardTypeMaster;
	}

	public String getmCardTypeSlave() {
		return mCardTypeSlave;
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

	public String getmMeterType() {
		return mMeterType;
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

	public void setmCardTypeMaster(String mCardTypeMaster) {
		this.mCardTypeMaster = mCardTypeMaster;
	}

	public void setmCardTypeSlave(String mCardTypeSlave) {
		this.mCardTypeSlave = mCardTypeSlave;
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

	public void setmMeterType(String mMeterType) {
		this.mMeterType = mMeterType;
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
