/*
 * Holds the state of one CPU card recharge and builds the three JSON bodies that the recharge flow
 * posts: the price query, the recharge request and the card write notice. The constructor copies
 * purchase and terminal values from a UtilsBeanRecharge and derives the price, recharge and notice
 * URLs from its server address. Card fields such as mCsnRandom, mOldGasRandom, mReadInfo and
 * mWriteInfo start empty and must be filled before the matching builder is called. Every builder
 * posts a JSONException to mhWnd and returns whatever was added so far.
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

public class BaseFenneFenCPUVariable extends AbsBaseHttpRequest
{
	public static final String	TAG				= "CHINA GAS CPU";
	public final String			mFlagOpen		= "10";

	public Handler				mhWnd			= null;
	public IDevices				mOpCard			= null;

	public String				mTerminalType	= "";
	public String				mCardType		= "";
	public String				mCustCode		= "";
	public String				mCompCode		= "";
	public String				mCardNo			= "";

	public String				mGasCount		= "";
	public String				mPayMoney		= "";

	public String				mEnvir			= "1";

	public String				mReadInfo		= "";
	public String				mOldGasRandom	= "";
	public String				mWriteInfo		= "";

	public String				mMeterSeq		= "";
	public String				mSID			= "";

	public String				mCsnRandom		= "";
	public String				mWriteCardKey	= "";
	public String				mNewGasRandom	= "";
	public String				mDateMac2		= "";

	public boolean				mbIsOpenCard	= false;

	public boolean				mbRechargeResponse	= false;
	public String				mWriteLogId			= "";
	public String				mTerminalID			= "";
	/**
	 * The constructor always replaces this default with the URL that EnumServerIP.getRechargeURL
	 * picks for the card type.
	 */
	public String				mRechargeURL		= EnumServerIP.I_CHARGE_CPU_ZR.toString();
	/**
	 * Only a path here; the constructor adds the server address in front, which works because
	 * field initializers run before the constructor body.
	 */
	public String				mNoticeURL			= EnumServerIP.I_CHARGE_STATUS.toString();
	public String				mUrlUPrice			= "";

	public BaseFenneFenCPUVariable( UtilsBeanRecharge bean )
	{
		mhWnd = bean.getMhWnd();
		mOpCard = bean.getmOpCard();

		mCardType = bean.getmCardTypeMaster();
		mUrlUPrice = bean.getmServerIP() + EnumServerIP.I_CPU_ZR_JE_UPRICE.toString();
		mRechargeURL = EnumServerIP.getRechargeURL( bean.getmServerIP(), mCardType );

		mTerminalType = bean.getmTerminalType();
		mCustCode = bean.getmCustCode();
		mCompCode = bean.getmCompCode();
		mCardNo = bean.getmCardNo();
		mGasCount = bean.getmGasCount();
		mPayMoney = bean.getmPayMoney();
		mEnvir = bean.getmEnvir();
		mNoticeURL = bean.getmServerIP() + mNoticeURL;

		// The bean must carry a non-null device, or this line throws NullPointerException.
		mTerminalID = mOpCard.GetTerminalIDEx();

		mMeterSeq = bean.getmMeterSeq();
		mSID = bean.getmSID();
	}

	protected JSONObject getUPriceObject()
	{
		JSONObject js = new JSONObject();

		try
		{
			js.put( "sysType", mTerminalType );
			js.put( "custCode", mCustCode );
			js.put( "cardNo", mCardNo );

			// The price query sends mCsnRandom under the key readInfo, whereas getRechargePackage
			// sends mReadInfo under the same key.
			js.put( "readInfo", mCsnRandom );
		}
		catch ( JSONException e )
		{
			EnumECode.postMessageToWnd( mhWnd, EnumECode.setUNDDesc( e.getMessage() ) );
		}

		return js;
	}

	public JSONObject getRechargePackage()
	{
		JSONObject js = new JSONObject();

		try
		{
			js.put( "sysType", mTerminalType );
			js.put( "custCode", mCustCode );
			js.put( "cardNo", mCardNo );
			js.put( "buyQty", mGasCount );
			js.put( "payMoney", mPayMoney );
			js.put( "envir", mEnvir );

			js.put( "gasRandom", mOldGasRandom );
			js.put( "readInfo", mReadInfo );
			js.put( "info", mWriteInfo );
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
			// 1 marks a successful card write and 2 a failed one; on failure the reason comes from
			// the latest EnumECode description, so the error must be recorded first.
			js.put( "writeResult", ( bWriteCardOK ? 1 : 2 ) );
			js.put( "failureReason", ( bWriteCardOK ? "" : EnumECode.getLatestCodeDesp() ) );
		}
		catch ( JSONException e )
		{
			EnumECode.postMessageToWnd( mhWnd, EnumECode.setUNDDesc( e.getMessage() ) );
		}

		return js;
	}
}
