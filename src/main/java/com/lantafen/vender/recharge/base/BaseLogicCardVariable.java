/*
 * Holds the per-transaction state of a logic-card recharge and builds the JSON packages sent to
 * the key, recharge and notification servers. The constructor copies card, customer and server
 * data from a UtilsBeanRecharge and derives the endpoint URLs from its server address. Fields such
 * as mLogicKeyInfo, mLogicReadInfo and mWriteLogId are not set here; the caller or a subclass must
 * fill them before the matching package is built. Each builder reads the public fields at call
 * time, so a later change to a field shows up in packages built afterwards.
 */
package com.lantafen.vender.recharge.base;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;
import com.lantafen.vender.utils.AbsBaseHttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑加密卡充值功能实现所需变量
 */
public class BaseLogicCardVariable extends AbsBaseHttpRequest {
	
	/**
	 * Log tag also used by the notification logging in BaseLogicCardRecharge.
	 */
	public final static String TAG = "Logic Card Recharge";
	
	/* 消息句柄 */
	public Handler mhWnd = null;
	/* 卡片操作对象 */
	public IDevices mOpCard = null;
	/* 充值的终端类别 */
	public String mTerminalType = "";
	/* 卡内类别 */
	public String mCardType = "";
	/* 子卡类别 */
	public String mSubCardType = "";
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
	/* 当前环境 */
	public String mEnvir = "1";
	/* 表序号 */
	public String mMeterSeq = "";
	/* 旧表公司 */
	public String mOldOrgCode = "";
	/* 服务器访问SID */
	public String mSID = "";
	/* 写卡日志ID */
	public String mWriteLogId = "";
	/* 卡终端ID */
	public String mTerminalID = "";
	/* 操作类别 */
	public String mOperType = "1";
	/* 逻辑加密卡密钥信息 */
	public String mLogicKeyInfo = "";
	/* 逻辑加密卡读取信息 */
	public String mLogicReadInfo = "";
	/* 逻辑加密卡写入信息 */
	public String mLogicWriteInfo = "";
	/* 充值服务器后台是否有返回 */
	public boolean mbRechargeResponse = false;
	/* 密钥服务器后台是否有返回 */
	public boolean mbKeyResponse = false;
	
	/* 密钥服务器:秦川逻辑表 (the system property qckey.url points it elsewhere) */
	public String mQcKeyURL = System.getProperty("qckey.url", "https://card.example/iccardif/getQinchuanPwd.do");
	/* 密钥服务器:西安逻辑表 */
	public String mXaKeyURL = EnumServerIP.I_CHARGE_LOGIC_XAR.toString();
	/* 充值服务器 */
	public String mRechargeURL = EnumServerIP.I_CHARGE_LOGIC.toString();
	/* 发送通知的URL */
	public String mNoticeURL = EnumServerIP.I_CHARGE_STATUS.toString();
	
	public BaseLogicCardVariable(UtilsBeanRecharge objBeanRecharge) 
	{
		// The bean must supply a non-null mOpCard, because GetTerminalID is called on it further
		// down.
		mhWnd = objBeanRecharge.getMhWnd();
		mOpCard = objBeanRecharge.getmOpCard();
		mCardType = objBeanRecharge.getmCardTypeMaster();
		mSubCardType = objBeanRecharge.getmCardTypeSlave();
		/* 重新设置充值需要的URL */
		mRechargeURL = EnumServerIP.getRechargeURL(objBeanRecharge.getmServerIP(), mCardType);
		// Field initializers run before this body, so mXaKeyURL starts as the enum's path and
		// becomes the server address followed by that path; mNoticeURL is built the same way
		// below. mRechargeURL instead comes from getRechargeURL, which needs mCardType, so that
		// assignment must stay after mCardType is set.
		mXaKeyURL = objBeanRecharge.getmServerIP() + mXaKeyURL;
		mTerminalType = objBeanRecharge.getmTerminalType();
		mCustCode = objBeanRecharge.getmCustCode();
		mCompCode = objBeanRecharge.getmCompCode();
		mCardNo = objBeanRecharge.getmCardNo();
		mGasCount = objBeanRecharge.getmGasCount();
		mPayMoney = objBeanRecharge.getmPayMoney();
		mEnvir = objBeanRecharge.getmEnvir();
		/* 记录实际应使用的URL地址 */
		mNoticeURL = objBeanRecharge.getmServerIP() + mNoticeURL;
		/* 卡终端ID */
		mTerminalID = mOpCard.GetTerminalID();
		mMeterSeq = objBeanRecharge.getmMeterSeq();
		mOldOrgCode = objBeanRecharge.getmOldCompCode();
		mSID = objBeanRecharge.getmSID();
	}
	
	/**
	 * 获取逻辑加密卡密钥请求报文
	 * @return JSONObject - 返回逻辑加密卡密钥请求的请求包
	 */
	public JSONObject getKeyPackage()
	{
		JSONObject objPackage = new JSONObject();
		try {
			objPackage.put("sysType", mTerminalType);
			objPackage.put("custCode", mCustCode);
			objPackage.put("cardNo", mCardNo);
			objPackage.put("buyQty", mGasCount);
			objPackage.put("payMoney", mPayMoney);
			objPackage.put("compCode", mCompCode);
			objPackage.put("envir", mEnvir);
			// The key package carries mLogicKeyInfo as info, whereas the recharge package carries
			// mLogicReadInfo and adds the card types.
			objPackage.put("info", mLogicKeyInfo);
			objPackage.put("deviceNo", mTerminalID);
			objPackage.put("meterSeq", mMeterSeq);
			objPackage.put("keyWords", mOperType);
		} catch (JSONException ex) {
			// On a JSON error the message is posted to mhWnd and the partly filled package is
			// still returned, so callers always receive an object.
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
		}
		return objPackage;
	}
	
	/**
	 * 获取充值通知报文给逻辑加密卡充值后台
	 * @param result - 写卡结果:true-写卡成功, false-写卡失败
	 * @return JSONObject - 返回充值通知报文
	 */
	public JSONObject getNotifyPackage(boolean result) 
	{
		JSONObject object = new JSONObject();
		try {
			object.put("envir", mEnvir);
			object.put("writeLogId", mWriteLogId);
			// writeResult is 1 after a successful card write and 2 after a failure; on failure
			// failureReason takes the latest error description from EnumECode, otherwise it is
			// empty.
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
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
		}
		return object;
	}
	
	/**
	 * 获取秦川专用请求密钥包
	 * @param info - 逻辑表密钥请求信息
	 * @return Map - 返回密钥请求参数
	 */
	protected Map<String, Object> getQcKeyPackage(String info)
	{
		Map<String, Object> param = new HashMap<String, Object>();
		// This single parameter becomes the query data1=<URL-encoded info> in buildUrlQuery.
		param.put("data1", info);
		return param;
	}
	
	/**
	 * 获取逻辑加密卡充值请求包
	 * @return JSONObject - 返回逻辑加密卡充值请求的请求包
	 */
	public JSONObject getRechargePackage()
	{
		JSONObject objPackage = new JSONObject();
		try {
			objPackage.put("sysType", mTerminalType);
			objPackage.put("custCode", mCustCode);
			objPackage.put("cardNo", mCardNo);
			objPackage.put("buyQty", mGasCount);
			objPackage.put("payMoney", mPayMoney);
			objPackage.put("compCode", mCompCode);
			objPackage.put("envir", mEnvir);
			objPackage.put("info", mLogicReadInfo);
			objPackage.put("deviceNo", mTerminalID);
			objPackage.put("meterSeq", mMeterSeq);
			objPackage.put("keyWords", mOperType);
			// cardType and subCardType are the master and slave card types taken from the bean.
			objPackage.put("cardType", mCardType);
			objPackage.put("subCardType", mSubCardType);
		} catch (JSONException ex) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
		}
		return objPackage;
	}
}
