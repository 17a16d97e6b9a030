/*
 * Opens a CPU card. startActivate checks the card type, rejects cards that already carry a card
 * number, and reads the card's CDN and random value. When gas is bought it prepares a load before
 * sending the activation request. onResponseActivate stores the server's write key, card number,
 * gas random value, price and, in environment "2", the MAC string. After that the code loads gas
 * if any was bought, writes the 0A file and common record 8, and posts success.
 */
package com.lantafen.vender.activate.vender;

import com.lantafen.utils.UtilsBeanActivate;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.activate.base.BaseActivateChianGasCPU;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 普通cpu开户
public class UtilsActivateFenneFenCPU extends BaseActivateChianGasCPU {
	private static final String TAG = "CPUIssue";
	
	public UtilsActivateFenneFenCPU(UtilsBeanActivate Activate) {
		super(Activate);
	}
	
	/**
	 * Fills mInitLoadInfo from the card for the requested volume; a null or empty result posts an
	 * init error and returns false.
	 */
	private boolean InitOpenCardData()
	{	
		boolean bSucess = false;
		String terminalID = mOpCard.GetTerminalID();
		// Integer.valueOf throws NumberFormatException if mBuyGasVolume is not an integer string.
		mInitLoadInfo = mOpCard.InitWriteCPUCardGas(this.mhWnd, Integer.valueOf(this.mBuyGasVolume), terminalID);
		
		if(mInitLoadInfo == null || "".equals(mInitLoadInfo))
        {
        	EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_INIT_ERR);
        }
        else
        {
        	bSucess = true;
        }
		
		return bSucess;
	}
	
	/**
	 * No card info at all counts as openable. Otherwise the hex CardType picks the rule: 0x1f is
	 * refused, 0x1e skips the card-number check, and every other type needs an empty card number.
	 */
	private boolean canOpenCard() {
		boolean bRet = true;
		Hashtable<String, String> hashCardInfo = mOpCard.ReadCPUCardInfo(mhWnd);
		
		if( null == hashCardInfo )
		{
			bRet = true;
		}
		else {
			// The type is parsed as hex, so "1F" becomes 31, which is 0x1f.
			int nCardType = Integer.valueOf(hashCardInfo.get("CardType"),16);
			String szCardNo = hashCardInfo.get("CardNo");
		    switch (nCardType) {
		    case 0x10:
		    case 0x11:
		    case 0x12:
		    	bRet = isEmpty( szCardNo );
		    	break;
		    case 0x1f:
		    	EnumECode.postMessageToWnd(mhWnd, EnumECode.EISS_CPU_1F);//CPU卡位0x1f，不可进行此操作
		    	bRet = false;
		    	break;
		    case 0x1e:
		    	// 0x1e类型卡不检查卡号
		    	bRet = true;
		    	break;
		    default:
		    	bRet = isEmpty( szCardNo );
		    	break;
		    }
		}
		
		return bRet;
	}
	
	/**
	 * A one-element array acts as an out parameter; mCsnRandom changes only when the call
	 * succeeds.
	 */
	private boolean getCPUCardCDNAndRandom() {
		boolean bRet = false;
		String[] pArrayStr = {""};
		bRet = mOpCard.GetCDNAndRandom(mhWnd, pArrayStr);
		if(bRet)
		{
			mCsnRandom = pArrayStr[0];
		}

		return bRet;
	}
	
	private String getDistributeCPUCardData(){
		String strRet = "";
		// The price is scaled by 10^4, truncated and hex-encoded: "3.25" gives 32500, which is
		// "7ef4", then padded to 8 characters; extra decimals are dropped, so "3.12345" gives
		// 31234.
		String strGasPrice = Integer.toHexString(new BigDecimal(mPriceOfOpenCard.trim()).movePointRight(4).intValue());
		strGasPrice = UtilsCard.addZeroForNum(strGasPrice, 8);
		String strCardLogOut = UtilsCard.addZeroForNum("0", 12);
		// Fixed hex text surrounds mCardNo and mFlagGasType, which are inserted unchecked, so the
		// field order here is the layout written to the 0A file.
		strRet = "100000ffffffffffffffffff" +
				mCardNo + 
				mFlagGasType + 
				"ffffffffffffffffffffffffffff" +
				"000000000000" + strCardLogOut + strGasPrice;
		return strRet;
	}
	
	/**
	 * Null, empty, all-zero and all-F values (either case) count as empty. Any other value posts a
	 * non-empty-card error and returns false.
	 */
	private boolean isEmpty(String cardSN) {
		boolean bRet = true;
		if( cardSN != null && !cardSN.equals("")
				&& !cardSN.equals("0000000000000000")
				&& !cardSN.equals("FFFFFFFFFFFFFFFF")
				&& !cardSN.equals("ffffffffffffffff") ) {
			bRet = false;
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EISS_CPU_CARDNO_NON_EMPTY);
		}
		return bRet;
	}
	
	private boolean writeCPU0AFile(int endIndex,String data,String writePasswdKey) {
		return mOpCard.WriteCPU0AFile( mhWnd, endIndex, data, writePasswdKey );
	}

	private boolean writeCPUCommonFile( int recordIndex,String data, String writePasswdKey ) {
		return mOpCard.WriteCPUCommonFile( mhWnd, recordIndex, data, writePasswdKey );
	}
	
	/**
	 * The result code maps as follows: -1 is a MAC error, any other nonzero value is an unknown
	 * write error, and 0 is success.
	 */
	public boolean WriteOpenCardData()
	{
		boolean bRet = false;
		
		// 执行写值步骤
        int nRet = mOpCard.WriteCPUCardGas(mhWnd, mDateMac2, mWriteCardKey, this.mNewGasRandom);
        if(nRet == -1)
        {
        	EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_MAC_ERR);
        }
        else
        {
        	if( nRet != 0 ){
        		EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UNKNOW_ERR);
            }
        	else
        	{
        		bRet = true;
        	}
        }
		
		return bRet;
	}
	
	@Override
	public void onExceptionActivate(Exception e) {
		if(e.getMessage() == null || e.getMessage().equals(""))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
	}
	
	@Override
	public void onResponseActivate(String str) {
		
		if(str == null)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
		}
		else
		{	
			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(str).nextValue();						
				int nStatus = jsonObject.getInt("status");
				if (nStatus == 1)
				{
					JSONObject ojstring = jsonObject.getJSONObject("data");
	
					mWriteCardKey = ojstring.getString("userKey");//写卡密钥
					mCardNo = ojstring.getString("cardNo");
					mNewGasRandom = ojstring.getString("gasRandom");
					mPriceOfOpenCard = ojstring.getString("price");
					// mDateMac2 is set only in environment "2"; otherwise it keeps whatever value
					// it already had when WriteOpenCardData uses it.
					if( mEnvir.equals( "2" ) )
					{
						mDateMac2 = ojstring.getString("writeStr");
					}
					mbActivateOK = true;
				}
				else
				{
					String szMsg = jsonObject.getString("message").trim();
					if (szMsg == null || szMsg.equals(""))
					{
						EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
					}
					else
					{
						EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(szMsg));
					}
				}
			} catch (JSONException e) {
				String szMsg = e.getMessage().trim();
				if (szMsg == null || szMsg.equals(""))
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
				}
				else
				{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
				}
			}
		}
	}	
	
	@Override
	public boolean startActivate() {


		if( false==this.mOpCard.CheckCardCPU() )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		if( !this.canOpenCard() )
		{
			return false;
		}
		
		if( !this.getCPUCardCDNAndRandom() )
		{
			return false;
		}
		
		// The load is prepared before the request, so the card-side init data exists when the
		// server reply arrives.
		if (Integer.valueOf(mBuyGasVolume) > 0)
		{
			if (!this.InitOpenCardData())
			{
				return false;
			}		
		}
		
		this.sendActivateRequest(this.getActivatePackage());
		
		if(this.mbActivateOK)
		{
			// Gas is loaded before the files are written; a load failure stops issuing before the
			// 0A file is touched.
			if (Integer.valueOf(mBuyGasVolume) > 0)
			{
				if(false==this.WriteOpenCardData())
				{
					return false;
				}
			}
			
			// Both file writes use the server's write key; if record 8 fails, the 0A file has
			// already been written.
			String strData = this.getDistributeCPUCardData();
			if(false==this.writeCPU0AFile(0, strData, this.mWriteCardKey))
			{
				return false;
			}
			
			if(false==this.writeCPUCommonFile(8, mFlagOpen, this.mWriteCardKey))
			{
				return false;
			}
			
			// Success is posted only after both file writes succeed.
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ISSUE_SUCCEED);
			
			return true;
		}
		else
		{
			return false;
		}

	}


}
