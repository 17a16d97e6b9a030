/*
 * Holds the state of one CPU card recharge and builds the JSON bodies that are sent to the server.
 * The constructor copies terminal, customer, card and purchase values from a UtilsBeanRecharge. It
 * also derives the recharge and notice URLs from the bean's server address. getChargePackage
 * serializes that state together with card fields that are filled in later, and getNoticePackage
 * reports the card write outcome. Both builders post any JSONException to the handler mhWnd and
 * still return the object built so far.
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

public class BaseCangNanCPUVariable extends AbsBaseHttpRequest
{
	public static final String TAG = "Cang Nan CPU";

	public Handler		mhWnd				= null;
	public IDevices		mOpCard				= null;

	public String		mTerminalType		= "";
	public String		mCardType			= "";
	public String		mCustCode			= "";
	public String		mCompCode			= "";
	public String		mCardNo				= "";
	public String		mGasCount			= "";
	public String		mPayMoney			= "";
	public String		mBuyTimes			= "";
	public String		mEnvir				= "1";

	public String		mMeterSeq			= "";
	public String		mSID				= "";

	public String		mCardCSN			= "";
	public String		mMaintainKey		= "";
	public String		mLoadKey			= "";
	public String		mAuthKey			= "";
	public String		mTradeDate			= "";
	public String		mTradeTime			= "";
	public String		mTerminalID			= "";

	public boolean		mbRechargeResponse	= false;
	public String		mWriteLogId			= "";
	public String		mRechargeURL		= "";
	/**
	 * Holds only the status path until the constructor adds the server address in front; field
	 * initializers run before the constructor body, so the result is the server address followed
	 * by this path.
	 */
	public String		mNoticeURL			= EnumServerIP.I_CHARGE_STATUS.toString();

	public BaseCangNanCPUVariable( UtilsBeanRecharge bean )
	{
		mhWnd = bean.getMhWnd();
		mOpCard = bean.getmOpCard();

		mTerminalType = bean.getmTerminalType();
		mCardType = bean.getmCardTypeMaster();
		mRechargeURL = EnumServerIP.getRechargeURL( bean.getmServerIP(), mCardType );

		mCustCode = bean.getmCustCode();
		mCompCode = bean.getmCompCode();
		mCardNo = bean.getmCardNo();
		mGasCount = bean.getmGasCount();
		mPayMoney = bean.getmPayMoney();
		mEnvir = bean.getmEnvir();
		mNoticeURL = bean.getmServerIP() + mNoticeURL;

		// The bean must carry a non-null device, otherwise this call throws NullPointerException.
		mTerminalID = mOpCard.GetTerminalIDEx();

		mMeterSeq = bean.getmMeterSeq();
		mSID = bean.getmSID();
	}

	public JSONObject getChargePackage()
	{
		JSONObject js = new JSONObject();

		try
		{
			js.put( "sysType", mTerminalType );
			js.put( "cardType", mCardType );
			js.put( "custCode", mCustCode );
			js.put( "compCode", mCompCode );
			js.put( "cardNo", mCardNo );
			js.put( "buyQty", mGasCount );
			js.put( "payMoney", mPayMoney );
			js.put( "envir", mEnvir );
			// The constructor does not set mCardCSN or mBuyTimes, so they stay empty unless
			// assigned before this call.
			js.put( "randData", mCardCSN );
			js.put( "buyTimes", mBuyTimes );
			js.put( "deviceNo", mTerminalID );
			js.put( "meterSeq", mMeterSeq );
		}
		catch ( JSONException e )
		{
			EnumECode.postMessageToWnd( mhWnd, EnumECode.setUNDDesc( e.getMessage() ) );
		}

		return js;
	}

	public JSONObject getNoticePackage( boolean bWriteCardOK )
	{
		JSONObject js = new JSONObject();

		try
		{
			js.put( "envir", mEnvir );
			js.put( "writeLogId", mWriteLogId );
			// The server receives 1 for a successful card write and 2 for a failed one.
			js.put( "writeResult", ( bWriteCardOK ? 1 : 2 ) );
			// On failure the reason is the latest error description recorded in EnumECode, so that
			// error must be set before the notice is built.
			js.put( "failureReason", ( bWriteCardOK ? "" : EnumECode.getLatestCodeDesp() ) );
		}
		catch ( JSONException e )
		{
			EnumECode.postMessageToWnd( mhWnd, EnumECode.setUNDDesc( e.getMessage() ) );
		}

		return js;
	}
}
