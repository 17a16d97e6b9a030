/*
 * Recharges a 102 card through a key request, a recharge request and a notify request to the
 * server, with card reads and writes in between. startRecharge checks the card type and lock, then
 * saves the 22 zone-0 bytes as hex in oldZeroData and mLogicKeyInfo before sending the key
 * request. The key reply sets userKey, which ReadCardData verifies before it packs zones 0, 1 and
 * 2 into mLogicReadInfo. The recharge reply fills mLogicWriteInfo, both zone keys and an optional
 * new user key, which WriteCardData uses. startRecharge learns of each reply only through the
 * mbKeyResponse and mbRechargeResponse flags, which it checks right after each send.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 102卡充值
 */
public class Utils102CardOfQC1901BJ extends BaseLogicCardRecharge implements IListenerKey{
	private static final String	TAG = "QC8B";
	/**
	 * Two-byte user key; onResponseKey replaces it with the decoded regNo, so the key reply must
	 * arrive before ReadCardData verifies it.
	 */
	private byte[]		userKey = new byte[2];
	/**
	 * First filled from the card by GetEzKey in ReadCardData, then overwritten from the recharge
	 * reply before WriteCardData verifies zone 1 with it.
	 */
	private byte[]		ez1Key = new byte[6];
	private byte[]		ez2Key = new byte[4];

	private String oldUserKey = "";
	private byte[] newUserKey = new byte[2];
	private boolean bUpdateKey = false;
	/**
	 * Hex text of the 22 zone-0 bytes (44 characters) captured by getUserKey; WriteCardData
	 * compares it with the start of the write string to decide whether zone 0 needs rewriting.
	 */
	private String oldZeroData = "";

	/**
	 * 构造函数
	 * @param beanInfo
	 */
	public Utils102CardOfQC1901BJ(UtilsBeanRecharge beanInfo){
		super(beanInfo);
	}

	/**
	 * 检测燃气卡内是否有未上表的余气
	 * @return
	 */
	private boolean IsSubmit() {
		byte[] bxleft = new byte[4];
		byte[] sxleft = new byte[4];
		
		if(!mOpCard.ReadDataOf102Card(1, 2, 4, bxleft)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		if(!mOpCard.ReadDataOf102Card(1, 2+2+4+2, 4, sxleft)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}

		String yuqi = Hex.byteArrayToString(bxleft);
		String shangbi = Hex.byteArrayToString(sxleft);
		if (yuqi.trim().compareToIgnoreCase(shangbi.trim()) == 0)
		{
			int nQiLiang = Integer.valueOf(yuqi);
			String desc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", nQiLiang);
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(desc));
			return false;
		}

		return true;
	}

	/**
	 * 获取一区的密钥
	 * @param based
	 */
	private void getEz1Key(String based){
		// An empty or null argument leaves the current key unchanged.
		if(based == null || based.equals(""))
			return;

		// Copies the first 6 bytes decoded from the hex string; a shorter string makes arraycopy
		// throw IndexOutOfBoundsException.
		byte[] tmp = ByteUtil.hexStr2Byte(based);
		System.arraycopy(tmp, 0, ez1Key, 0, ez1Key.length);
	}

	/**
	 * 获取二区的密钥
	 * @param based
	 */
	private void getEz2Key(String based){
		if(based == null || based.equals(""))
			return;

		// Copies the first 4 bytes decoded from the hex string; a shorter string makes arraycopy
		// throw IndexOutOfBoundsException.
		byte[] tmp = ByteUtil.hexStr2Byte(based);
		System.arraycopy(tmp, 0, ez2Key, 0, ez2Key.length);
	}

	/**
	 * 从用户卡里面获取密钥信息
	 * @return 成功或者失败
	 */
	private boolean getUserKey()
	{
		byte[] keyData = new byte[22];   //取3区0数据区的前22个字节

		if(!mOpCard.ReadDataOf102Card(0, 0, 22, keyData)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		String tmpStr = "";
		// Both the saved zone-0 copy and the key payload take the same 44-character hex form of
		// the 22 bytes.
		tmpStr = oldZeroData = new String(UtilsCard.byteToHexStringWOT(keyData).getBytes());
		mLogicKeyInfo = tmpStr;
		mLogicKeyInfo += "@CDQC";
		return true;
	}
	
	/**
	 * 检测卡锁是否被加锁
	 * @return
	 */
	public boolean IsCardAvailable()
	{
		byte[] lockData = new byte[1];   //取3区第12字节
		int nLockStat;

		if(!mOpCard.ReadDataOf102Card(0, 12, 1, lockData)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}

		// Only bits 4 to 7 of zone-0 byte 12 are tested, so sign extension of the byte does not
		// matter: 0x0F gives 0 and counts as locked, while 0xA5 gives 0xA0 and is available.
		nLockStat = lockData[0];
		if(((nLockStat & 0xf0) & 0xff) == 0) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
			return false;
		}
		return true;
	}

	public boolean ReadCardData() {
		byte[] publicData = new byte[22];
		byte[] zoneOneData = new byte[70];
		byte[] zoneTwoData = new byte[68];
		byte[] readData = new byte[160];
		
		//验证用户密钥
		if(!mOpCard.Verify102UserKey(userKey.length, userKey)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
			return false;
		}
		
		//读3区0数据区
		if(!mOpCard.ReadDataOf102Card(0, 0, 22, publicData)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		//读1区0数据区
		if(!mOpCard.ReadDataOf102Card(1, 0, 70, zoneOneData)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		//读2区0数据区
		if(!mOpCard.ReadDataOf102Card(2, 0, 68, zoneTwoData)){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		//获取一区密钥
		if(!mOpCard.GetEzKey(1, ez1Key.length, ez1Key)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		//获取二区密钥
		if(!mOpCard.GetEzKey(2, ez2Key.length, ez2Key)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}
		
		//公共区、1区、2区数据整合
		System.arraycopy(publicData, 0, readData, 0, 22);
		System.arraycopy(zoneOneData, 0, readData, 22, 70);
		System.arraycopy(zoneTwoData, 0, readData, 92, 68);
		mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(readData).getBytes());
		// Appends 36 'F' characters, 18 bytes of 0xFF, after the 320 hex characters of card data.
		mLogicReadInfo += "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		
		return true;
	}

	public boolean WriteCardData() {
		byte[] publicData = new byte[22];
		byte[] zoneOneData = new byte[70];
		byte[] zoneTwoData = new byte[68];
		byte[] writeData = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		boolean bRet;
		
		//校验写的数据长度
		if(writeData == null || writeData.length < 160){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
			return false;
		}

		System.arraycopy(writeData, 0, publicData, 0, 22);
		System.arraycopy(writeData, 22, zoneOneData, 0, 70);
		System.arraycopy(writeData, 92, zoneTwoData, 0, 68);

		//比较0区的数据是否发生了改变
		String tmpWriteInfo = mLogicWriteInfo.substring(0, 44);
		oldZeroData = oldZeroData.toLowerCase();
		tmpWriteInfo = tmpWriteInfo.toLowerCase();
		if(!oldZeroData.equals(tmpWriteInfo)) {
			byte[] tmpdata = new byte[8];
			byte[] tmpdata1 = new byte[8];
			//0区的数据发生了变化
			System.arraycopy(publicData, 2, tmpdata, 0, 8);
			System.arraycopy(publicData, 14, tmpdata1, 0, 8);
			//写公共区的数据
			bRet = mOpCard.WriteDataOf102Card(0, 2, 8, tmpdata);
			if (!bRet) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
				return false;
			}
			//写公共区的数据
			bRet = mOpCard.WriteDataOf102Card(0, 14, 8, tmpdata1);
			if (!bRet) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
				return false;
			}
		}

		//验证一区秘钥
		bRet = mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
			return false;
		}
		//擦除1区的数据
		bRet = mOpCard.EarseEzData(1, 0, 70);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
			return false;
		}
		//写一区的数据
		bRet = mOpCard.WriteDataOf102Card(1, 0, 70, zoneOneData);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
			return false;
		}
		
		//验证二区秘钥
		bRet = mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
			return false;
		}
		//擦除二区的数据
		bRet = mOpCard.EarseEzData(2, 0, 68);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
			return false;
		}
		//写二区的数据
		bRet = mOpCard.WriteDataOf102Card(2, 0, 68, zoneTwoData);
		if(!bRet){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
			return false;
		}

		//修改密钥
		if (bUpdateKey){
			bRet = mOpCard.Update102UserKey(newUserKey.length, newUserKey);
			if(!bRet){
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
				return false;
			}
		}

		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
		return true;
	}

	@Override
	public void onExceptionKey(Exception e) {
		// Reports the exception's own message when it has one, otherwise the generic server
		// exception code.
		if(e.getMessage() != null && !e.getMessage().equals("")){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}else{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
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
	public void onResponseKey(String resp) {
		if(resp == null){
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		
		JSONTokener jsonParser = null;
		JSONObject retObj = null;
		try {
			jsonParser = new JSONTokener(resp);
			retObj = (JSONObject)jsonParser.nextValue();
			
			// Only status 1 counts as success; any other status reports the server message, or a
			// generic data error when the message is empty.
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
				oldUserKey = dataObj.getString("regNo");
				// The decoded regNo becomes the key that ReadCardData verifies; setting the flag
				// afterwards tells startRecharge to continue.
				userKey = ByteUtil.hexStr2Byte(oldUserKey);
				mbKeyResponse = true;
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
				String newKey1, newKey2;
				JSONObject dataObj = retObj.getJSONObject("data");
				mLogicWriteInfo = dataObj.getString("toWriteOrdersAutoResult");

				newKey1 = dataObj.getString("key1");
				newKey2 = dataObj.getString("key2");
				// A key change is queued only when key2 is non-empty and differs from key1; key2
				// is then decoded into newUserKey.
				if ((!newKey2.equals("")) && (!newKey2.isEmpty())){
					if(!newKey1.equals(newKey2)) {
						bUpdateKey = true;
						newUserKey = ByteUtil.hexStr2Byte(dataObj.getString("key2"));
					}
				}

				// Characters 172 to 183 are bytes 86 to 91, the last 6 bytes of the zone-1 block
				// (22 + 70 = 92). Characters 312 to 319 are bytes 156 to 159, the last 4 bytes of
				// zone 2. A write string shorter than 320 characters throws
				// StringIndexOutOfBoundsException, which this catch does not handle.
				getEz1Key(mLogicWriteInfo.substring(172, 172+12));
				getEz2Key(mLogicWriteInfo.substring(172+140, 172+140+8));
				mWriteLogId = dataObj.getString("writeLogId");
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
		if(!IsCardAvailable())
			return false;
		//读取卡内的密钥信息
		if(!getUserKey())
			return false;

		//再联网操作
		JSONObject keyPackage = this.getKeyPackage();
		sendKeyRequest(keyPackage, this);
		if(!mbKeyResponse)
			return false;
		
		// ReadCardData needs the userKey from the key reply. If it fails, the method returns with
		// no notify, since no recharge was requested.
		if (!ReadCardData())
			return false;

		JSONObject rechargePackage = this.getRechargePackage();
		// Once the recharge request is sent, every path sends a notify package telling whether the
		// card write succeeded.
		sendRechargeRequest(rechargePackage);
		if(mbRechargeResponse){
			if(WriteCardData()){
				JSONObject notifyPackage = getNotifyPackage(true);
				sendNotifyRequest(notifyPackage);
				return true;
			}else{
				JSONObject notifyPackage = getNotifyPackage(false);
				sendNotifyRequest(notifyPackage);
				return false;
			}
		}
		JSONObject notifyPackage = getNotifyPackage(false);
		sendNotifyRequest(notifyPackage);
		return false;
	}

}
