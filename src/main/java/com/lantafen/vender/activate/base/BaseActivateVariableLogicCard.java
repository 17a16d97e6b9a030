/*
 * Holds the state for logic-card issuing, copied from a UtilsBeanActivate at construction, and
 * builds the JSON issue request from it. Unlike the CPU variant, the package sends the card type
 * and the payment amount rather than card random data. mLogicWriteInfo is not set here.
 */
package com.lantafen.vender.activate.base;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.UtilsBeanActivate;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;
import com.lantafen.vender.utils.AbsBaseHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑卡发卡变量基类，逻辑卡发卡子类请统一继承此类
 */
public class BaseActivateVariableLogicCard extends AbsBaseHttpRequest {
	public Handler mhWnd = null;//UI句柄
	public IDevices mOpCard = null;//设备操作类
	public String mTerminalType = "";//机器编号
	public String mCustCode = "";//客户编号
	public String mMeterSeq = "";//管理编号
	public String mCardType = "";//卡类型 编号见：ICardMaker.Master
	public String mMeterType = "1";//表类型
	public String mGasCount = "";//用气量
	public String mPayMoney = "";//购气金额
	public String mEnvir = "1";//环境标识
	public String mSID = "";//http加密SID标识
	public String mLogicWriteInfo = "";//逻辑卡写卡信息
	public boolean mbActivateOK = false;//发卡成功标识
	public String mActivateURL = "";//http发卡URL
	
	public BaseActivateVariableLogicCard(UtilsBeanActivate bean)
	{
		mhWnd = bean.getMhWnd();
		mOpCard = bean.getmOpCard();
		mCardType = bean.getmCardTypeMaster();
		// Uses mCardType from the line before: "2700" or "4500" gives the logic issue path, "2800"
		// gives the CPU path, and other types give an empty URL.
		mActivateURL = EnumServerIP.getOpenURL(bean.getmServerIP(), mCardType);
		mTerminalType = bean.getmTerminalType();
		mCustCode = bean.getmCustCode();
		mMeterSeq = bean.getmMeterSeq();
		mMeterType = bean.getmMeterType();
		mGasCount = bean.getmGasCount();
		mPayMoney = bean.getmPayMoney();
		mEnvir = bean.getmEnvir();
		mSID = bean.getmSID();
	}
	
	/**
	 * 发卡数据包打包函数，打包见服务器文档
	 */
	public JSONObject getActivatePackage()
	{
		JSONObject jPackage = new JSONObject();
		try {
			/**
			 * 机器类型
			 */
			jPackage.put("sysType", mTerminalType);
			/**
			 * 客户编号
			 */
			jPackage.put("custCode", mCustCode);
			/**
			 * 管理编号
			 */
			jPackage.put("meterSeq", mMeterSeq);
			/**
			 * 卡类型
			 */
			jPackage.put("cardType", mCardType);
			/**
			 * 表类型
			 */
			jPackage.put("meterType", mMeterType);
			/**
			 * 用气量
			 */
			jPackage.put("buyQty", mGasCount);
			/**
			 * 购气金额
			 */
			jPackage.put("amount", mPayMoney);
			/**
			 * 环境
			 */
			jPackage.put("envir", mEnvir);
		} catch (JSONException e) {
			// The partly built package is still returned after the error is posted to mhWnd, so
			// callers cannot tell a failure from the returned object alone.
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
		return jPackage;
	}
}
