/*
 * Reissues a CPU gas card by chaining card reads, server round trips and card writes, posting an
 * EnumECode message to mhWnd on most failures. startRestore checks the card type and a blank card
 * number and reads the CDN and random value. When mOperType is 0, it also fetches a gas quantity
 * and initialises the write. It then requests the write key, card number, gas random and MAC
 * string, and the callbacks store these and set mbGetVolOK or mbRestoreResponse. startRestore
 * checks those flags straight after each send, so it proceeds only if the callback ran first.
 */
package com.lantafen.vender.restore.vender;

import com.lantafen.utils.UtilsBeanRestore;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.restore.base.BaseFenneFenCPURestore;
import com.lantafen.vender.utils.UtilsJsonKey;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UtilsRestoreFenneFenCPU extends BaseFenneFenCPURestore
{
	private static final String TAG = "CPURestore";

	/**
	 * Filled from the server response by onResponseRestore and used as the write password for the
	 * gas write and for both file writes.
	 */
	private String mUserKey = "";
	private String mFlagOpen = "10";
	private String mCardNo = "";
	private String mGasRandom = "";
	private String mFlagGasType = "01";
	private String mDateMac2 = "";
	/**
	 * Decimal quantity string that stays "0" unless onResponseRestoreVol replaces it; startRestore
	 * writes gas only when it parses above zero.
	 */
	private String mGasCount = "0";
	
	public UtilsRestoreFenneFenCPU(UtilsBeanRestore beanRestore)
	{
		super(beanRestore);
	}
	

	
	/**
	 * Initialises the gas write on the card with the parsed mGasCount and the terminal ID, keeping
	 * the result in mWriteInfo; a null or empty result posts ECHG_CPU_INIT_ERR and returns false.
	 */
	private boolean InitRestoreCardData()
	{
		boolean bRet = true;
		String devId = mOpCard.GetTerminalID();
		mWriteInfo = mOpCard.InitWriteCPUCardGas(mhWnd, Integer.valueOf(mGasCount) , devId);
		if (mWriteInfo == null || "".equals(mWriteInfo))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_INIT_ERR);
			bRet = false;
		}
		return bRet;
	}
	/**
	 * Returns true when the card info cannot be read. CardType is parsed as hex, so "1F" becomes
	 * 0x1F, which posts EISS_CPU_1F and refuses the card; every other type passes only if isEmpty
	 * accepts the old card number.
	 */
	private boolean canOpenCard()
	{
		Hashtable<String, String> ht = mOpCard.ReadCPUCardInfo(mhWnd);
		if (ht == null)
			return true;
		int cardType = Integer.valueOf(ht.get("CardType"), 16);
		String oldCardNo = ht.get("CardNo");
		switch (cardType)
		{
		case 0x10:
			return isEmpty(oldCardNo);
		case 0x11:
			return isEmpty(oldCardNo);
		case 0x12:
			return isEmpty(oldCardNo);
		case 0x1E:
			return isEmpty(oldCardNo);
		case 0x1F:
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EISS_CPU_1F);
			return false;
		default:
			return isEmpty(oldCardNo);
		}
	}
	
	private boolean getCPUCardCDNAndRandom()
	{
		String[] csnRandom = { "" };
		boolean bRet = mOpCard.GetCDNAndRandom(mhWnd, csnRandom);
		if (bRet)
		mCsnRandom = csnRandom[0];
		return bRet;
	}
	
	private String getDistributeCPUCardData()
	{
		// Price scaled by 10000 and rounded. Example: "12.5" gives 125000.0, which is hex
		// "1e848", padded to 8 digits.
		String priceStr = String.valueOf(Double.parseDouble(mPriceOfOpenCard) * 10000);
		String priceOfOpencardHexStr = UtilsCard.addZeroForNum(
				Integer.toHexString((int) Math.round(Double.parseDouble(priceStr))), 8);// 补齐8位
		// The card data is built as hex text by concatenating the fixed header, card number, gas
		// type flag, fixed filler, gas random and the 8-digit price.
		String mCardData = "100000ffffffffffffffffff";
		mCardData += mCardNo;
		mCardData += mFlagGasType;
		mCardData += "ffffffffffffffffffffffffffff";
		mCardData += mGasRandom;
		mCardData += priceOfOpencardHexStr;
		
		return mCardData;
	}

	/**
	 * A card number counts as blank when it is null, empty, sixteen zeros, or sixteen F's in
	 * either case. For anything else this method posts EISS_CPU_CARDNO_NON_EMPTY itself, so
	 * callers need not post.
	 */
	private boolean isEmpty(String str)
	{
		if ((str == null) || (str.equals("")) || (str.equals("0000000000000000")) || (str.equals("FFFFFFFFFFFFFFFF")) || (str.equals("ffffffffffffffff")))
		{
			return true;
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EISS_CPU_CARDNO_NON_EMPTY);
			return false;
		}
	}
	
	private boolean writeCPU0AFile(int mFileType, String filedata, String writePassword)
	{
		return mOpCard.WriteCPU0AFile(mhWnd, mFileType, filedata, writePassword);
	}
	
	private boolean writeCPUCommonFile(int offset, String filedata, String writePassword)
	{
		return mOpCard.WriteCPUCommonFile(mhWnd, offset, filedata, writePassword);
	}

	
	/**
	 * Maps the card result: -1 posts ECHG_CPU_WRITE_MAC_ERR, 0 succeeds, and any other value posts
	 * ECHG_CPU_WRITE_UNKNOW_ERR.
	 */
	public boolean WriteRestoreCardData()
	{
		boolean bRet = false;
		int iRet = mOpCard.WriteCPUCardGas(mhWnd, mDateMac2, mUserKey, mGasRandom);
		if (iRet == -1)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_MAC_ERR);
		}
		else if (iRet == 0)
		{
			bRet = true;
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UNKNOW_ERR);
		}
		return bRet;
	}


	@Override
	public void onExceptionRestore(Exception e)
	{
		if ((e.getMessage() != null) && !e.getMessage().equals(""))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onExceptionRestoreVol(Exception e)
	{
		if ((e.getMessage() != null) && !e.getMessage().equals(""))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	/**
	 * Status 1 means success; any other status posts the server's trimmed message, or
	 * EC_SERVER_DATA_ERROR when it is empty. On success the four data fields are stored before
	 * mbRestoreResponse is set, so startRestore sees the flag only once they are filled.
	 */
	@Override
	public void onResponseRestore(String jsonStr)
	{
		if (jsonStr == null)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		try
		{
			Object json = new JSONTokener(jsonStr).nextValue();
			JSONObject jsonrel = (JSONObject) json;
			int status = jsonrel.getInt("status");
			if (status != 1)
			{
				String msg = jsonrel.getString("message").trim();
				if ((msg != null) && !msg.equals(""))
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(msg));
				}
				else
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
				}
				return;
			}
			
			JSONObject data = jsonrel.getJSONObject("data");
			mUserKey = data.getString("writeKey");
			mCardNo = data.getString(UtilsJsonKey.JSK_CARDNO);
			mGasRandom = data.getString(UtilsJsonKey.JSK_GASRANDOM);
			mDateMac2 = data.getString("writeStr");
			mbRestoreResponse = true;
		}
		catch (JSONException e)
		{
			String msg = e.getMessage().trim();
			if ((msg != null) && !msg.equals(""))
			{
				EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
			}
			else
			{
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			}
		}
	}

	@Override
	public void onResponseRestoreVol(String jsonStr)
	{
		if (jsonStr == null)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		try
		{
			Object json = new JSONTokener(jsonStr).nextValue();
			JSONObject jsonrel = (JSONObject) json;
			int status = jsonrel.getInt("status");
			if (status != 1)
			{
				String msg = jsonrel.getString("message").trim();
				if ((msg != null) && !msg.equals(""))
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(msg));
				}
				else
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
				}
				return;
			}
			
			JSONObject data = jsonrel.getJSONObject("data");
			mGasCount = data.getString(UtilsJsonKey.JSK_BUYQTY);
			mbGetVolOK = true;
		}
		catch (JSONException e)
		{
			String msg = e.getMessage().trim();
			if ((msg != null) && !msg.equals(""))
			{
				EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
			}
			else
			{
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			}
		}
	}

	@Override
	public boolean startRestore()
	{
		boolean bRet = false;
		bRet = mOpCard.CheckCardCPU();
		if (!bRet)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}
		
		if (!canOpenCard())
			return false;
		
		if(!getCPUCardCDNAndRandom()){
		return false;
		}
		
		// Once the volume request and initialisation succeed, mOperType becomes "1", so a later
		// call on this object skips both and goes straight to the card-number request.
		if(Integer.valueOf(mOperType) == 0)
		{
			mbGetVolOK = false;
			sendRestoreRequestVol(getRestorePackageVol());
			if (!mbGetVolOK)
				return false;
			if (!InitRestoreCardData())
				return false;
			mOperType = "1";
		}
		
		//联网获取卡号
		mbRestoreResponse = false;
		sendRestoreRequest(getRestorePackage());
		if (!mbRestoreResponse)
		return false;
		if(Integer.valueOf(mGasCount) > 0){
		if (!WriteRestoreCardData())
			return false;
		}
		
		// File type 0 receives the assembled card data, and the open flag is written only after
		// it, so a card whose 0A write fails is not marked open.
		if (!writeCPU0AFile(0, getDistributeCPUCardData(), mUserKey))
			return false;
		
		if (!writeCPUCommonFile(8, mFlagOpen, mUserKey))
			return false;
		
		EnumECode.postMessageToWnd(mhWnd, EnumECode.ISSUE_SUCCEED);
		bRet = true;
		return bRet;
	}
	
}
