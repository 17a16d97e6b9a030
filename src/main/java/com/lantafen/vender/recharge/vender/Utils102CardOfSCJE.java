/*
 * Recharges a 102 card with a single recharge request and no key request or notify. ReadCardData
 * reads zone-0 bytes 2 to 9 and 14 to 19 and zone-1 bytes 2 to 12, plus both zone keys, and sends
 * them as 25 bytes of hex in mLogicReadInfo. It also keeps the 8 zone-0 bytes in field d8. The
 * recharge reply supplies mLogicWriteInfo and key1. WriteCardData then patches one byte of d8,
 * verifies key1 as the user key, and erases and rewrites the same zone-0 and zone-1 ranges.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 102卡充值
 */
public class Utils102CardOfSCJE extends BaseLogicCardRecharge{
	private static final String	TAG = "SCJECard";
	private String		m_OneAreaKey = "";
	/**
	 * Copy of zone-0 bytes 2 to 9 kept from ReadCardData until WriteCardData, which changes only
	 * index 5 (zone offset 7) before writing it back.
	 */
	private byte[]		d8 = new byte[8];
	private byte[]		userKey = new byte[2];
	private byte[]		ez1Key = new byte[6];
	private byte[]		ez2Key = new byte[4];
	
	/**
	 * 构造函数
	 * @param beanInfo
	 */
	public Utils102CardOfSCJE(UtilsBeanRecharge beanInfo){
		super(beanInfo);
	}
	
	public boolean ReadCardData(){
		// This local array shadows the field; the copy below carries it into the field.
		byte[] d8 = new byte[8];
		byte[] d16 = new byte[6];
		byte[] one = new byte[11];
		// 0x19 is 25 bytes: 8 zone-0 bytes at 0, 6 zone-0 bytes at 8, and 11 zone-1 bytes at 14.
		byte[] data = new byte[0x19];
		
		//读取公共区数据
		if(!mOpCard.ReadDataOf102Card(0, 2, 8, d8)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		System.arraycopy(d8, 0, this.d8, 0, this.d8.length);
		//获取秘钥16
		if(!mOpCard.ReadDataOf102Card(0, 14, 6, d16)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		//读取一区0数据
		if(!mOpCard.ReadDataOf102Card(1, 2, 11, one)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		
		//获取一区的秘钥
		if(!mOpCard.GetEzKey(1, ez1Key.length, ez1Key)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}

		//获取二区的秘钥
		if(!mOpCard.GetEzKey(2, ez2Key.length, ez2Key)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}

		//拷贝公共区信息和一区0信息
		System.arraycopy(d8, 0, data, 0, 8);
		System.arraycopy(d16, 0, data, 8, 6);
		System.arraycopy(one, 0, data, 14, 11);
		
		mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(data).getBytes());
		return true;
	}

	public boolean WriteCardData(){
		byte[] one = new byte[11];
		byte[] write = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		// The user key comes from key1 in the server reply, not from the card.
		userKey = UtilsCard.hexString2HexBytes(m_OneAreaKey.trim());

		// Only null is rejected; the write data must still hold at least 12 bytes, or the copies
		// below throw.
		if(write == null){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
			return false;
		}

		byte[] tmp = new byte[1];
		// Byte 0 of the write data goes to d8[5], which is zone-0 offset 7; bytes 1 to 11 go to
		// zone-1 offsets 2 to 12.
		System.arraycopy(write, 0, tmp, 0, 1);
		//将写入数据的首字节放入公共区数据
		System.arraycopy(tmp, 0, d8, 5, 1);
		
		System.arraycopy(write, 1, one, 0, 11);
		
		//验证用户密钥
		if(!mOpCard.Verify102UserKey(userKey.length, userKey)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
			return false;
		}
		
		//擦除公共区的数据
		if(!mOpCard.EarseEzData(0, 2, 8)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
			return false;
		}
		
		//写公共区的数据
		if(!mOpCard.WriteDataOf102Card(0, 2, 8, d8)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
			return false;
		}
		
		//验证一区秘钥
		if(!mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
			return false;
		}
		
		//擦除一区0数据区的数据
		if(!mOpCard.EarseEzData(1, 2, 11)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
			return false;
		}
		
		//写一区0数据区的数据
		if(!mOpCard.WriteDataOf102Card(1, 2, 11, one)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
			return false;
		}

		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
		return true;
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if(e.getMessage() != null && !e.getMessage().equals("")){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}else{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onResponseRecharge(String resp) {
		if(resp == null){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		
		JSONTokener jsonParser = null;
		JSONObject retObj = null;
		try {
			jsonParser = new JSONTokener(resp);
			retObj = (JSONObject)jsonParser.nextValue();
			
			int status = retObj.getInt("status");
			if(status != 1){
				String message = retObj.getString("message").trim();
				if(message != null && !message.equals("")){
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(message));
				}else{
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
				}
			}else{
				JSONObject dataObj = retObj.getJSONObject("data");
				mLogicWriteInfo = dataObj.getString("toWriteOrdersAutoResult");
				// key1 is kept as text here and decoded into userKey only when WriteCardData runs.
				m_OneAreaKey = dataObj.getString("key1");
				mbRechargeResponse = true;
			}
		} catch (JSONException e) {
			String desc = e.getMessage().trim();
			if(desc != null && !desc.equals("")){
				EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
			}else{
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			}
		}
	}

	@Override
	public boolean startRecharge() {
		//卡操作优先
		if(!mOpCard.CheckCard102()){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}
		// The card is read before the recharge request so the reply can be built from its data.
		if(!ReadCardData())
			return false;
		
		//再联网操作
		JSONObject rechargePackage = this.getRechargePackage();
		sendRechargeRequest(rechargePackage);
		// A missing or failed reply returns false without touching the card.
		if(mbRechargeResponse){
			return WriteCardData();
		}
		
		return false;
	}

}
