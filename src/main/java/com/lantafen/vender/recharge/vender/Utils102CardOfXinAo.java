/*
 * Runs a gas top-up on a 102 card. startRecharge first checks the card type and the lock bits,
 * then packs four card areas into mLogicKeyInfo and sends a key request. The reply, handled by
 * onResponseKey, fills mLogicWriteInfo, the two area keys and mWriteLogId. The user key is then
 * verified, the areas are snapshotted into mLogicReadInfo, and a recharge request is sent;
 * onResponseRecharge refreshes the same fields. Only when that reply sets its flag does
 * WriteCardData erase and rewrite areas 1 and 2, and a notify request reporting the outcome
 * follows every recharge request.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils102CardOfXinAo extends BaseLogicCardRecharge implements IListenerKey{
	private static final String TAG = "XINAO";
	/**
	 * Two-byte key handed to Verify102UserKey at the start of ReadCardData; no other method here
	 * uses it.
	 */
	private byte[] userKey;
	/**
	 * Six-byte key for area 1, set from the raw characters of "key1" by either server reply and
	 * passed as the buffer to GetEzKey in ReadCardData before WriteCardData verifies area 1 with
	 * it.
	 */
	private byte[] ez1Key;
	/**
	 * Four-byte counterpart of ez1Key for area 2, fed from "key2".
	 */
	private byte[] ez2Key;

	public Utils102CardOfXinAo(UtilsBeanRecharge beanRecharge)
	{
		super(beanRecharge);
		userKey = new byte[2];
		ez1Key = new byte[6];
		ez2Key = new byte[4];
	}
	private boolean IsSubmit()
	{
		byte[] PaidYield = new byte[4];
		byte[] CumulativeYield = new byte[4];
		boolean bRet = false;
		if(!mOpCard.ReadDataOf102Card(1, 2, 4, PaidYield)){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		if(!mOpCard.ReadDataOf102Card(1, 10, 4, CumulativeYield)){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		String PaidYieldstr = Hex.byteArrayToString(PaidYield);
		String CumulativeYieldstr = Hex.byteArrayToString(CumulativeYield);
		if(PaidYieldstr.trim().compareToIgnoreCase(CumulativeYieldstr.trim())==0){
			int SYield=Integer.valueOf(PaidYieldstr).intValue();	
			String desc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", SYield);	
			EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(desc));
			return bRet;
		}else{
			bRet=true;
			return bRet;
		}	
			
	}	
	
	/**
	 * Takes the first six bytes of keyStr in the platform default charset, not hex-decoded. A null
	 * or empty string leaves the previous key in place, and a string shorter than six bytes makes
	 * arraycopy throw IndexOutOfBoundsException.
	 */
	private void getEz1Key(String keyStr){
		if(keyStr != null && !keyStr.equals("")){
			byte[] keyByteArry = keyStr.getBytes(); 
			System.arraycopy(keyByteArry, 0, ez1Key, 0, ez1Key.length); 
		}
	}
	
	/**
	 * Same as getEz1Key but fills the four-byte ez2Key, so keyStr needs at least four bytes.
	 */
	private void getEz2Key(String keyStr){
		if(keyStr != null && !keyStr.equals("")){
			byte[] keyByteArry = keyStr.getBytes(); 
			System.arraycopy(keyByteArry, 0, ez2Key, 0, ez2Key.length); 
		}
	}
	/**
	 * Despite its name it never touches userKey. It reads 22, 70, 68 and 18 bytes from selectors 0
	 * to 3 and lays them end to end in one 178-byte buffer at offsets 0, 22, 92 and 160, whose hex
	 * form becomes mLogicKeyInfo. Any failed read posts ECHG_102_READ_FAILED and returns false
	 * before mLogicKeyInfo changes.
	 */
	private boolean getUserKey(){
		int UID_OFFSET = 0;
		int UID_LEN = 22;
		int SYSCFG_OFFSET = UID_LEN;
		int SYSCFG_LEN = 70;
		int ZONE1_OFFSET = SYSCFG_OFFSET+SYSCFG_LEN;
		int ZONE1_LEN = 68;
		int ZONE2_OFFSET = ZONE1_OFFSET+ZONE1_LEN;
		int ZONE2_LEN = 18;
		byte[] outbufuid = new byte[UID_LEN];
		byte[] outbufsyscfg=new byte[SYSCFG_LEN];
		byte[] outbufzone1 = new byte[ZONE1_LEN];
		byte[] outbufzone2 = new byte[ZONE2_LEN];
		byte[] inbuf = new byte[UID_LEN+SYSCFG_LEN+ZONE1_LEN+ZONE2_LEN];
		boolean bRet = mOpCard.ReadDataOf102Card(0, UID_OFFSET, UID_LEN, outbufuid);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		bRet = mOpCard.ReadDataOf102Card(1, 0, SYSCFG_LEN, outbufsyscfg);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		bRet = mOpCard.ReadDataOf102Card(2, 0, ZONE1_LEN, outbufzone1);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		bRet = mOpCard.ReadDataOf102Card(3, 0, ZONE2_LEN, outbufzone2);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		System.arraycopy(outbufuid, 0, inbuf, UID_OFFSET, UID_LEN);
		System.arraycopy(outbufsyscfg, 0, inbuf, SYSCFG_OFFSET, SYSCFG_LEN);	
		System.arraycopy(outbufzone1, 0, inbuf, ZONE1_OFFSET, ZONE1_LEN);	
		System.arraycopy(outbufzone2, 0, inbuf, ZONE2_OFFSET, ZONE2_LEN);	
		mLogicKeyInfo = new String(UtilsCard.byteToHexStringWOT(inbuf).getBytes());
		return true;
	}
	public boolean IsCardAvailable(){
		boolean bRet = false;
		byte[] outbufstatus = new byte[1];
		// Byte 12 of selector 0 carries the status in its high nibble: for example, 0x3A masks to
		// 0x30 and passes, while 0x0F masks to 0x00 and posts ECHG_102_CARD_LOCKED.
		bRet = mOpCard.ReadDataOf102Card(0, 12, 1, outbufstatus);      
        if (bRet == false){    	
        	EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
    		return false;
        }
        else{
        	int cardstatus = (outbufstatus[0]&0xf0)&0xff;  //cardstatus & 0xf0    0x00 disable
    		if(cardstatus==0x00){
    			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_CARD_LOCKED);
    		}else
    			bRet = true;
    		return bRet;    	
        }
	}
	/**
	 * Builds mLogicReadInfo with the same 178-byte layout as getUserKey, but only after the user
	 * key verifies, and it also passes ez1Key and ez2Key to GetEzKey. A failure at any step posts
	 * its own code and returns false with mLogicReadInfo unchanged.
	 */
	public boolean ReadCardData() {
		boolean bRet = false;
		int UID_OFFSET = 0;
		int UID_LEN = 22;
		int SYSCFG_OFFSET = UID_LEN;
		int SYSCFG_LEN = 70;
		int ZONE1_OFFSET = SYSCFG_OFFSET+SYSCFG_LEN;
		int ZONE1_LEN = 68;
		int ZONE2_OFFSET = ZONE1_OFFSET+ZONE1_LEN;
		int ZONE2_LEN = 18;
		byte[] outbufuid = new byte[UID_LEN];
		byte[] outbufsyscfg=new byte[SYSCFG_LEN];
		byte[] outbufzone1 = new byte[86];
		byte[] outbufzone2 = new byte[ZONE2_LEN];
		byte[] inbuf = new byte[UID_LEN+SYSCFG_LEN+ZONE1_LEN+ZONE2_LEN];
		//verify user key
		bRet = mOpCard.Verify102UserKey(userKey.length, userKey);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
			return bRet;
		}

		bRet = mOpCard.ReadDataOf102Card(0, UID_OFFSET, UID_LEN, outbufuid);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		bRet = mOpCard.ReadDataOf102Card(1, 0, SYSCFG_LEN, outbufsyscfg);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		bRet = mOpCard.ReadDataOf102Card(2, 0, ZONE1_LEN, outbufzone1);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		bRet = mOpCard.ReadDataOf102Card(3, 0, ZONE2_LEN, outbufzone2);
		if (!bRet){			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		
		//read ez1key
		bRet = mOpCard.GetEzKey(1, ez1Key.length, ez1Key);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		//read ez2key
		bRet = mOpCard.GetEzKey(2, ez2Key.length, ez2Key);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_READ_FAILED);
			return bRet;
		}
		System.arraycopy(outbufuid, 0, inbuf, UID_OFFSET, UID_LEN);
		System.arraycopy(outbufsyscfg, 0, inbuf, SYSCFG_OFFSET, SYSCFG_LEN);	
		System.arraycopy(outbufzone1, 0, inbuf, ZONE1_OFFSET, ZONE1_LEN);	
		System.arraycopy(outbufzone2, 0, inbuf, ZONE2_OFFSET, ZONE2_LEN);

		mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(inbuf).getBytes());
     	return bRet;
	}
	/**
	 * Expects mLogicWriteInfo to decode to exactly 78 bytes and splits it into two area payloads.
	 * For each area it verifies the key, erases 62 bytes from offset 0 and writes from offset 1.
	 * It stops at the first failed step, so area 1 may already be rewritten when area 2 fails.
	 */
	public boolean WriteCardData() {
		byte[] bcardinfo = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());

		if(bcardinfo == null || bcardinfo.length != 78){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_WRITE_ILLEGAL);
			return false;
		}

		boolean bRet = false;
	
		// Bytes 0 to 53 go to area 1 with 0xff as its byte 54, and bytes 54 to 77 go to area 2 (54
		// + 24 = 78). Input byte 54 therefore reaches only area 2, as the first byte of ez2Data.
		byte[] ez1Data = new byte[42+12+1];
		byte[] ez2Data = new byte[6+12+6];
		System.arraycopy(bcardinfo, 0, ez1Data, 0, 55);
		ez1Data[54]=(byte)0xff;
		System.arraycopy(bcardinfo, 54, ez2Data, 0, 24);

		bRet = mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
			return bRet;
		}

		bRet = mOpCard.EarseEzData(1, 0, 62);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
			return bRet;
		}
		
		bRet = mOpCard.WriteDataOf102Card(1, 1, ez1Data.length, ez1Data);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
			return bRet;
		}
		
		bRet = mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
			return bRet;
		}

		bRet = mOpCard.EarseEzData(2, 0, 62);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
			return bRet;
		}
		
		bRet = mOpCard.WriteDataOf102Card(2, 1, ez2Data.length, ez2Data);
		if (!bRet){
			EnumECode.postMessageToWnd(mhWnd,EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
			return bRet;
		}

		EnumECode.postMessageToWnd(mhWnd,EnumECode.CHARGE_SUCCEED);
		return true;
	}
 
	@Override
	public void onExceptionKey(Exception e) {
		if(e.getMessage()!=null &&!e.getMessage().equals("")){
			 EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(e.getMessage()));
		 }
		 else
	     	EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_SERVER_EXP);		
	}

	@Override
	public void onResponseKey(String info) {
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
				getEz1Key(allNews.getString("key1"));
				getEz2Key(allNews.getString("key2"));
				mWriteLogId = allNews.getString("writeLogId");
				mbKeyResponse = true;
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
	public void onExceptionRecharge(Exception e) {
		if(e.getMessage()!=null &&!e.getMessage().equals("")){
			 EnumECode.postMessageToWnd(mhWnd,EnumECode.setUNDDesc(e.getMessage()));
		 }
		 else
	     	EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_SERVER_EXP);		
	}

	/**
	 * Same parsing as onResponseKey, but success sets mbRechargeResponse, and the fresh
	 * toWriteOrdersAutoResult and keys replace those from the key reply before WriteCardData uses
	 * them.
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
			
				getEz1Key(allNews.getString("key1"));
				getEz2Key(allNews.getString("key2"));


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
		
		if (!mOpCard.CheckCard102()) {
			
			EnumECode.postMessageToWnd(mhWnd,EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		if(!IsCardAvailable())	
			return false;
		
		if(!getUserKey())
			return false;
		
		// mbKeyResponse is read as soon as sendKeyRequest returns, so the flow relies on
		// onResponseKey having run by then.
		sendKeyRequest(getKeyPackage(), this);
		if(!mbKeyResponse)
			return false;
		
		if(!ReadCardData())
			return false;

		
		sendRechargeRequest(getRechargePackage());
		boolean credit = false;
		if(mbRechargeResponse)
			credit = WriteCardData();
		
		// Sent whether or not the write ran, with credit false when the recharge reply failed or
		// any write step failed.
		sendNotifyRequest(getNotifyPackage(credit));
		return credit;
	}
	
}
