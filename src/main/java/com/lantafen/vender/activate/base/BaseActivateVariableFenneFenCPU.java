/*
 * Holds the state for CPU-card issuing, copied from a UtilsBeanActivate at construction, and
 * builds the JSON request body from that state. The card-exchange fields, such as mCsnRandom and
 * mInitLoadInfo, start empty and are not set here. They must be assigned before getActivatePackage
 * is called, or the package carries empty strings for them.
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
 * 自定义CPU卡发卡变量基类，自定义CPU卡的子类发卡请统一继承此类
 */
public class BaseActivateVariableFenneFenCPU extends AbsBaseHttpRequest {
	public Handler mhWnd = null;//消息发送句柄
	public IDevices mOpCard = null;//设备操作类（设备中间层）
	public String mTerminalType = "";//机器编码，普燃给终端编号，可燃给后台服务器提供的机器唯一编码
	public String mCustCode = "";//客户编号
	public String mMaster = "";//卡类型主类型，编号见：ICardMaker.Master
	public String mSlave = "";//卡类型子类型
	public String mCardNo = "";//卡编号（表具位）
	public String mFlagOpen = "10";//标识符开通标识：01开户，05充值开户，07电脑开户，08他表恢复，10可燃开户，11可燃抄表
	public String mFlagGasType = "01";//气表类型标识
	public String mEnvir = "1";//环境标识
	public String mMeterSeq = "";//管理编号，后台给的流水号，下发给发卡机更新
	public String mBuyGasVolume = "0";//用气量，正式环境不允许为0
	public String mInitLoadInfo = "";//初始读取卡信息
	public String mPriceOfOpenCard = "";//价格（5）
	public String mCsnRandom = "";//读卡随机数
	public String mWriteCardKey = "";//写卡秘钥
	public String mNewGasRandom = "";//新购气随机数
	public String mDateMac2 = "";//十字节卡密文，写卡返回的
	public boolean mbActivateOK = false;//发卡成功标识，写卡返回的
	public String mSID = "";//http加密SID标识
	public String mActivateURL = "";//发卡URL
	
	/**
	 * Defaults such as mEnvir "1" and mBuyGasVolume "0" are replaced by whatever the bean returns.
	 */
	public BaseActivateVariableFenneFenCPU(UtilsBeanActivate bean)
	{
		mhWnd = bean.getMhWnd();
		mOpCard = bean.getmOpCard();
		mTerminalType = bean.getmTerminalType();
		mCustCode = bean.getmCustCode();
		mMaster = bean.getmCardTypeMaster();
		// This must follow the assignment of mMaster: only "2800" yields the CPU issue path,
		// "2700" and "4500" yield the logic path, and any other type leaves the URL empty.
		mActivateURL = EnumServerIP.getOpenURL(bean.getmServerIP(), mMaster);
		mSlave = bean.getmCardTypeSlave();
		mEnvir = bean.getmEnvir();
		mMeterSeq = bean.getmMeterSeq();
		mBuyGasVolume = bean.getmGasCount();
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
			 * 环境标识
			 */
			jPackage.put("envir", mEnvir);
			
			/**
			 * 读卡随机数
			 */
			jPackage.put("info", mCsnRandom);
			/**
			 * 子卡类型
			 */
			jPackage.put("subCardType", mSlave);
			/**
			 * 管理编号
			 */
			jPackage.put("meterSeq", mMeterSeq);
			/**
			 * 购气量
			 */
			jPackage.put("buyQty", mBuyGasVolume);
			/**
			 * 初始读取卡信息
			 */
			jPackage.put("initLoad", mInitLoadInfo);
		} catch (JSONException e) {
			// On a JSON error the message is posted to mhWnd and the package is still returned,
			// holding only the keys put before the failure.
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
		return jPackage;
	}
}
