/*
 * Holds the per-transaction state of a TianXin CPU card recharge and builds its recharge and
 * notification JSON packages. The constructor copies card, customer and server data from a
 * UtilsBeanRecharge. It derives mRechargeURL from the server address and card type, and prefixes
 * mNoticeURL with the server address. mCardCSN, mBuyTimes and mWriteLogId are not set here and
 * must be filled before the packages that read them are built.
 */
package com.lantafen.vender.recharge.base;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;
import com.lantafen.vender.utils.AbsBaseHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天信CPU加密卡充值功能实现所需变量
 */
public class BaseTianXinCPUVariable extends AbsBaseHttpRequest {
	
	/**
	 * Log tag also used by the notification logging in BaseTianXinCPUCardRecharge.
	 */
	public final static String TAG = "Tian Xin CPU";
	
	/* 消息句柄 */
	public Handler mhWnd = null;
	/* 卡片操作对象 */
	public IDevices mOpCard = null;
	/* 充值的终端类别 */
	public String mTerminalType = "";
	/* 卡内类别 */
	public String mCardType = "";
	/* 客户号 */
	public String mCustCode = "";
	/* 公司号 */
	public String mCompCode = "";
	/* 卡号 */
	public String mCardNo = "";
	/* 购买气量 */
	public String mGasCount = "";
	/* 支付金额 */
	public String mPayMoney = "";
	/* 充值次数 */
	public String mBuyTimes = "";
	/* 当前环境 */
	public String mEnvir = "1";
	/* 表序号 */
	public String mMeterSeq = "";
	/* 服务器访问SID */
	public String mSID = "";
	/* CPU加密卡随机数 */
	public String mCardCSN = "";
	/* 维护密钥 */
	public String mMaintainKey = "";
	/* 装载密钥 */
	public String mLoadKey = "";
	/* 交易日期 */
	public String mTradeDate = "";
	/* 交易时间 */
	public String mTradeTime = "";
	/* 卡终端ID */
	public String mTerminalID = "";
	/* 充值服务器后台是否有返回 */
	public boolean mbRechargeResponse = false;
	/* 写卡日志ID */
	public String mWriteLogId = "";
	/* 充值发送的URL */
	public String mRechargeURL = "";
	/* 发送通知的URL */
	public String mNoticeURL = EnumServerIP.I_CHARGE_STATUS.toString();
	
	public BaseTianXinCPUVariable(UtilsBeanRecharge objBeanRecharge) 
	{
		// The bean must supply a non-null mOpCard, because GetTerminalIDEx is called on it to
		// obtain the terminal ID.
		mhWnd = objBeanRecharge.getMhWnd();
		mOpCard = objBeanRecharge.getmOpCard();
		mTerminalType = objBeanRecharge.getmTerminalType();
		// mCardType must be set before the recharge URL is derived from it just below.
		mCardType = objBeanRecharge.getmCardTypeMaster();
		/* 重新设置充值需要的URL */
		mRechargeURL = EnumServerIP.getRechargeURL(objBeanRecharge.getmServerIP(), mCardType);
		mCustCode = objBeanRecharge.getmCustCode();
		mCompCode = objBeanRecharge.getmCompCode();
		mCardNo = objBeanRecharge.getmCardNo();
		mGasCount = objBeanRecharge.getmGasCount();
		mPayMoney = objBeanRecharge.getmPayMoney();
		mEnvir = objBeanRecharge.getmEnvir();
		/* 记录实际应使用的URL地址 */
		mNoticeURL = objBeanRecharge.getmServerIP() + mNoticeURL;
		/* 卡终端ID */
		mTerminalID = mOpCard.GetTerminalIDEx();
		mMeterSeq = objBeanRecharge.getmMeterSeq();
		mSID = objBeanRecharge.getmSID();
	}
	
	/**
	 * 获取CPU卡充值通知报文给充值后台
	 * @param result - 执行结果
	 * @return JSONObject - 返回充值通知报文
	 */
	public JSONObject getNoticePackage(boolean result) 
	{
		JSONObject object = new JSONObject();
		try {
			object.put("envir", mEnvir);
			object.put("writeLogId", mWriteLogId);
			// writeResult is 1 when the card write succeeded and 2 otherwise; only the failure
			// case fills failureReason, from EnumECode's latest error description.
			if (result) {
				object.put("writeResult", 1);
			} else {
				object.put("writeResult", 2);
			}
			
			if (result) {
				object.put("failureReason", "");
			} else {
				object.put("failureReason", EnumECode.getLatestCodeDesp());
			}
		} catch (JSONException ex) {
			// The error is posted to mhWnd, and the partly built object is still returned.
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
		}
		return object;
	}
	
	/**
	 * 获取充值请求报文
	 * @return JSONObject - 返回充值请求报文
	 */
	public JSONObject getRechargePackage()
	{
		JSONObject objPackage = new JSONObject();
		try {
			objPackage.put("sysType", mTerminalType);
			objPackage.put("cardType", mCardType);
			objPackage.put("custCode", mCustCode);
			objPackage.put("compCode", mCompCode);
			objPackage.put("cardNo", mCardNo);
			objPackage.put("buyQty", mGasCount);
			objPackage.put("payMoney", mPayMoney);
			objPackage.put("envir", mEnvir);
			// The card's random data in mCardCSN is sent as randData and mBuyTimes as buyTimes,
			// each as its current string value.
			objPackage.put("randData", mCardCSN);
			objPackage.put("buyTimes", mBuyTimes);
			objPackage.put("deviceNo", mTerminalID);
			objPackage.put("meterSeq", mMeterSeq);
		} catch (JSONException ex) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
		}
		return objPackage;
	}
}
