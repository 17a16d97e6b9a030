/*
 * Runs a gas top-up on a 1608 card. startRecharge checks the card type, then ReadCardData unlocks
 * zone 2 and dumps 256 bytes of it into mLogicReadInfo, and a recharge request is sent whose
 * success flag gates WriteCardData, which writes the returned image back to zone 2. The zone 2
 * passwords come from a chain: the 12 configuration bytes yield, through zjwxrqbface, the zone 7
 * read password, and 24 bytes read from zone 7 yield the zone 2 read and write pair kept in
 * pwdOfZone2. Only ReadCardData fills that pair, so WriteCardData works only after it.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;
import com.shine.cardso.zjwxrqbface;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils1608CardOfWXMY extends BaseLogicCardRecharge {
	private static final String TAG = "weixingMYCard";

	/**
	 * Index 0 holds the zone 2 read password and index 1 the write password, both as hex strings
	 * from rqbGasAreaRWPwd.
	 */
	private String[] pwdOfZone2 = new String[2];

	public Utils1608CardOfWXMY(UtilsBeanRecharge beanRecharge)
	{
		super(beanRecharge);
	}

	/**
	 * Posts ECHG_1608_READ_CONFIG_DATA_ERROR itself on failure, so ReadCardData just returns
	 * false.
	 */
	private boolean get1608ConfigZone12Data(byte[] pData12){
		if(mOpCard.Get1608ConfigZoneData(12, 12, pData12)){
			return true;
		}else{
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_READ_CONFIG_DATA_ERROR);
			return false;
		}
	}
	private String getZone7DataReadPwd(String vendorCode,String user){
		String rightResult = "";
		rightResult = zjwxrqbface.rqbUserAreaRPwd(vendorCode, user);
		return rightResult;
	}

	/**
	 * Proceeds only with a non-empty mCompCode. The zone 7 password itself is derived from
	 * mOldOrgCode and the uppercase hex of the configuration bytes.
	 */
	public boolean ReadCardData() {
		boolean bRet = false;
		String mCompCode = this.mCompCode;
		try {
			if (mCompCode == null || mCompCode.equals("")) {
				EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_NOT_WEIXING_CARD);
				return bRet;
			}
			
		} catch (Exception e) {
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_NOT_WEIXING_CARD);
			return bRet;		
		}
		
		//Get ConfigZone 0x0c
		int configDataLen = 12;
		byte[] configData = new byte[configDataLen];
		bRet = get1608ConfigZone12Data(configData);
		if (!bRet){			
			return bRet;
		}

		String configPwd = UtilsCard.byteToHexStringWOT(configData).toUpperCase();

		//Get 7Zone readPwd
		String rightResult = getZone7DataReadPwd(mOldOrgCode,configPwd);
		byte[] byte7ZoneReadpwd = UtilsCard.hexString2HexBytes(rightResult);
		
		bRet = mOpCard.Verify1608ReadKey(7, 3, byte7ZoneReadpwd);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_VERIFY_ZONE7_READ_PWD_ERROR);
			return bRet;
		}

		// These 24 bytes from offset 64 of zone 7 are the sole input to rqbGasAreaRWPwd.
		int _7offset = 64;
		int _7readlen = 24;
		byte[] clzoneZero7= new byte[_7readlen];
		bRet = mOpCard.ReadDataOf1608Card(7, _7offset, _7readlen, clzoneZero7);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_READ_ZONE7_DATA_ERROR);
			return bRet;
		}

		//Get 2Zone readPwd & writePwd;
		String strZonezerozero = UtilsCard.byteToHexStringWOT(clzoneZero7);	
		pwdOfZone2 = zjwxrqbface.rqbGasAreaRWPwd(strZonezerozero);
		byte[] byte2ZoneReadpwd = UtilsCard.hexString2HexBytes(pwdOfZone2[0]);
		bRet = mOpCard.Verify1608ReadKey(2, 3, byte2ZoneReadpwd);		
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_VERIFY_ZONE2_READ_PWD_ERROR);
			return bRet;
		}

		// Zone 2 is read in chunks of 90, 90 and 76 bytes into offsets 0, 90 and 180, filling all
		// 256 bytes of cardInfoBuffer. odead is reused across reads, which works because each
		// chunk is copied out before the next read.
		byte[] cardInfoBuffer = new byte[256];
		byte[] odead = new byte[90];
		bRet = mOpCard.ReadDataOf1608Card(2, 0, 90, odead);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_READ_ZONE2_DATA_ERROR);
			return bRet;
		}
		System.arraycopy(odead, 0, cardInfoBuffer, 0, 90);

		bRet = mOpCard.ReadDataOf1608Card(2, 90, 90, odead);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_READ_ZONE2_DATA_ERROR);
			return bRet;
		}
		System.arraycopy(odead, 0, cardInfoBuffer, 90, 90);	

		byte[] tmp = new byte[76];
		bRet = mOpCard.ReadDataOf1608Card(2, 180, tmp.length, tmp);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_READ_ZONE2_DATA_ERROR);
			return bRet;
		}
		System.arraycopy(tmp, 0, cardInfoBuffer, 180, tmp.length);
		
		mLogicReadInfo = UtilsCard.byteToHexStringWOT(cardInfoBuffer);
		// For org code 05342 the hex text is uppercased; other codes keep the case
		// byteToHexStringWOT returns.
		if ("05342".equals(mOldOrgCode)){
			mLogicReadInfo = mLogicReadInfo.toUpperCase();
		}

		return bRet;
	}

	/**
	 * Only checks that mLogicWriteInfo decodes. It must yield at least 256 bytes, or the arraycopy
	 * calls throw IndexOutOfBoundsException, and bytes beyond 256 are ignored. The write password
	 * pwdOfZone2[1] comes from the preceding ReadCardData.
	 */
	public boolean WriteCardData() {
		boolean checkData = false;

		byte[] pbStrInfo = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		if(pbStrInfo != null){
			checkData = true;
		}

		if (!checkData){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_WRITE_ILLEGAL);
			return false;
			
		}

		boolean bRet = false;

		byte[] ozone2WritePwd = UtilsCard.hexString2HexBytes(pwdOfZone2[1]);

		bRet = mOpCard.Verify1608WriteKey(2, 3, ozone2WritePwd);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_VERIFY_ZONE2_WRITE_PWD_ERROR);
			return bRet;
		}
		
		byte[] obufPreUser = new byte[90];
		byte[] obufchange = new byte[90];
		byte[] obufNextUser = new byte[90];
		
		// Mirrors the read chunking: 90, 90 and 76 bytes go back to zone 2 at offsets 0, 90 and
		// 180. A failure partway leaves the earlier chunks written.
		System.arraycopy(pbStrInfo, 0, obufPreUser, 0, 90);
		System.arraycopy(pbStrInfo, 90, obufchange, 0, 90);
		System.arraycopy(pbStrInfo, 180, obufNextUser, 0, 76);
		
		bRet = mOpCard.WriteDataOf1608Card(2, 0, 90, obufPreUser);
		if(!bRet)
		{
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_WRITE_ZONE2_DATA_ERROR);
			return bRet;
		}
		bRet = mOpCard.WriteDataOf1608Card(2, 90, 90, obufchange);
		if(!bRet)
		{
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_WRITE_ZONE2_DATA_ERROR);
			return bRet;
		}

		bRet = mOpCard.WriteDataOf1608Card(2, 180, 76, obufNextUser);
		if(!bRet)
		{
			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_1608_WRITE_ZONE2_DATA_ERROR);
			return bRet;
		}
		EnumECode.postMessageToWnd(mhWnd,EnumECode.CHARGE_SUCCEED);
		return bRet;
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if(e.getMessage()!=null &&!e.getMessage().equals("")){
			 EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(e.getMessage()));
		 }
		 else
	     	EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_SERVER_EXP);		
	}

	/**
	 * Success stores only toWriteOrdersAutoResult and writeLogId before setting
	 * mbRechargeResponse, since the zone 2 passwords are already derived from the card.
	 */
	@Override
	public void onResponseRecharge(String info) {
		if(info == null){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_SERVER_DATA_NULL);
			return;
		}	
		try{
			JSONObject retBlack=(JSONObject)(new JSONTokener(info)).nextValue();
			if (retBlack.getInt("status") != 1){
				String message = retBlack.getString("message").trim();
				if(message!=null && !message.equals(""))
				     EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(message));
			    else
			    	 EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_SERVER_DATA_ERROR);
			}
			else{
				JSONObject allNews = retBlack.getJSONObject("data");
				mLogicWriteInfo = allNews.getString("toWriteOrdersAutoResult");
			
				mWriteLogId = allNews.getString("writeLogId");			
				mbRechargeResponse = true;
			}
		}	
		catch(JSONException e)
		{
			 String message = e.getMessage().trim();
			 if(message!=null && !message.equals(""))
			     EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(e.getMessage()));
			 else
				 EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_JSON_ERROR);	     	
		}			
	}

	@Override
	public boolean startRecharge() {
		
		if (!mOpCard.CheckCard1608()) {
			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		if(!ReadCardData())
			return false;
		
		sendRechargeRequest(getRechargePackage());
		boolean credit = false;
		if(mbRechargeResponse)
			credit = WriteCardData();
		
		// Sent after every recharge request, carrying false when the reply failed or a write step
		// failed.
		sendNotifyRequest(getNotifyPackage(credit));
		return credit;
		
	}
	
}
