/*
 * Runs one top-up of a 102 memory card. It checks the card type and lock byte, then reads the
 * 22-byte admin zone into the key request. It verifies the user key sent back by the server and
 * reads the admin zone and data zones one and two as a single 160-byte hex string. It then sends a
 * recharge request and writes the returned 160-byte image back zone by zone. The JSON callbacks
 * fill the shared fields (userKey, ez keys, newUserKey, bUpdateKey, mLogicWriteInfo) that the
 * later card steps read, and startRecharge fixes that order.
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

/**  102卡片的充值逻辑部分
 */
public class Utils102CardOfHLBJ extends BaseLogicCardRecharge implements IListenerKey{
	
	
	private final static String TAG = "QC8B";
	
	/**
	 * Two-byte default; onResponseKey replaces it with the decoded regNo, so its length follows
	 * that hex string and is passed as-is to Verify102UserKey.
	 */
	private byte[] userKey = new byte[2];
	/**
	 * Zone-one erase key; set from the recharge reply's write string and overwritten again by
	 * GetEzKey during ReadCardData.
	 */
	private byte[] ez1Key = new byte[6];
	private byte[] ez2Key = new byte[4];
	
	private String oldUserKey = "";
	private byte[] newUserKey = new byte[2];
	private boolean bUpdateKey = false;
	/**
	 * Hex of the 22-byte admin zone as last read; WriteCardData compares it with the first 44
	 * characters of the write string to decide whether to rewrite that zone.
	 */
	private String oldZeroData = "";


	//初始化接口对象
	public Utils102CardOfHLBJ(UtilsBeanRecharge bean) {
		super(bean); //初始化基类
	}

	private boolean IsSubmit()
	{
		byte[] bCyclocount = new byte[4];
		byte[] bMaxcount = new byte[4];
		
		boolean bsuc;
	//获取当前卡内是否存在残余气量	
		
		//获取上次抄表的周期
		bsuc = this.mOpCard.ReadDataOf102Card(1, 0x02, 4, bCyclocount);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}		

		//获取卡的周期
		bsuc = this.mOpCard.ReadDataOf102Card(1, 0x0A, 4, bMaxcount);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
			return false;
		}	

		String Cyclocount = Hex.byteArrayToString(bCyclocount);
		String Maxcount   = Hex.byteArrayToString(bMaxcount);
		int outlen = Cyclocount.trim().compareToIgnoreCase( Maxcount.trim());
		if( outlen == 0 )
		{
			int leaveGas = Integer.valueOf( Cyclocount).intValue();
			String sDesc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", leaveGas );
			
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.setUNDDesc( sDesc ));	
			return false;
		}
		
		return true;

	}

	/**
	 * Copies the first six bytes of the decoded hex into ez1Key; null or empty input keeps the
	 * previous key, and a string decoding to fewer than six bytes makes arraycopy throw.
	 */
	private void getEz1Key(String key)
	{
		if( key != null && !key.equals(""))
		{
			//获取到密钥一
			byte[] bTemp = ByteUtil.hexStr2Byte(key);
			System.arraycopy(bTemp, 0, this.ez1Key, 0, this.ez1Key.length);				
		}	
	}
	
	private void getEz2Key(String key)
	{
		if( key != null && !key.equals("") )
		{
			//获取到密钥二
			byte[] bTemp = ByteUtil.hexStr2Byte(key);
			System.arraycopy(bTemp, 0, this.ez2Key, 0, this.ez2Key.length);				
		}
	}
	
	private boolean getUserKey()
	{
		boolean bsuc ;
		byte[] Data = new byte[22];
	
	//读取行政管理区数据
		bsuc = this.mOpCard.ReadDataOf102Card(0, 0, Data.length, Data);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
		this.oldZeroData = UtilsCard.byteToHexStringWOT(Data);		
		
		this.mLogicKeyInfo = new String(this.oldZeroData.getBytes());
		this.mLogicKeyInfo += "@HL";
	
		return true;
	}
	
	/**
	 * Reads the status byte at offset 0x0C of zone 0 and treats a zero upper nibble as locked,
	 * e.g. 0x0F gives 0x0F & 0xF0 = 0 (locked) while 0x1F gives 0x10 (usable).
	 */
	public boolean IsCardAvailable()
	{
		byte[] bTemp = new byte[1];
		//读取用户状态
		boolean bsuc = this.mOpCard.ReadDataOf102Card(0, 0x0C, bTemp.length, bTemp);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
		//判断控制字是否为 0000
		int ctrlMask = bTemp[0] & 0x0f0; 
		if( 0 == ( ctrlMask & 0xff ) )
		{
			//已被锁定
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds mLogicReadInfo as admin zone (bytes 0..21), zone one (22..91) and zone two (92..159),
	 * followed by a run of F characters; reads fail unless the user key from the server verifies
	 * first.
	 */
	public boolean ReadCardData(){
		
		byte[] bAdministration = new byte[22];
		byte[] bZoneOne = new byte[70];
		byte[] bZoneTwo = new byte[68];
		byte[] bWriteData = new byte[160];
		
		boolean bsuc ;
	
	/*读取卡数据
	 *说明 : 需要用户密钥已验证
	 */
//验证用户密钥
		bsuc = this.mOpCard.Verify102UserKey(this.userKey.length, this.userKey);
		if(!bsuc)
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
			return false;
		}
	
		
//数据读取
		
		//获取到行政管理区数据
		bsuc = this.mOpCard.ReadDataOf102Card(0, 0, bAdministration.length, bAdministration);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
		//获取到数据一
		bsuc = this.mOpCard.ReadDataOf102Card(1, 0, bZoneOne.length, bZoneOne);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
		//获取到数据二
		bsuc = this.mOpCard.ReadDataOf102Card(2, 0, bZoneTwo.length, bZoneTwo);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
//密钥读取
		//获取密钥一
		bsuc = this.mOpCard.GetEzKey(1, this.ez1Key.length, this.ez1Key);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
		//获取密钥二
		bsuc = this.mOpCard.GetEzKey(2, this.ez2Key.length, this.ez2Key);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_READ_FAILED);	
			return false;
		}
		
//合并读取数据		
		System.arraycopy(bAdministration, 0, bWriteData, 0, 22);
		System.arraycopy(bZoneOne, 0, bWriteData, 22, 70);
		System.arraycopy(bZoneTwo, 0, bWriteData, 92, 68);
		
		String LogicReadInfo = UtilsCard.byteToHexStringWOT(bWriteData);
	
		this.mLogicReadInfo = LogicReadInfo;
		this.mLogicReadInfo += "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		
		return true;
	}

	/**
	 * Decodes mLogicWriteInfo, which must give at least 160 bytes, and splits it at the same
	 * offsets ReadCardData used to join the zones, so both layouts must stay in step.
	 */
	public boolean WriteCardData(){
		//写卡
		byte[] bWriteData = UtilsCard.hexString2HexBytes( this.mLogicWriteInfo.trim() );
		if( bWriteData == null ||  bWriteData.length < 160 )
		{
			
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);	
			return false; 
		}		
		
		//定义中间变量
		boolean bsuc ;
		byte[] bAdministration = new byte[22];
		byte[] bZoneOne = new byte[70];
		byte[] bZoneTwo = new byte[68];
	
		//将数据分别赋值 
		System.arraycopy(bWriteData, 0, bAdministration, 0, 22);
		System.arraycopy(bWriteData, 22, bZoneOne, 0, 70);
		System.arraycopy(bWriteData, 92, bZoneTwo, 0, 68);
		
		/*****处理公用区数据********/
		//取当前写入的数据
		String writeZeroData = this.mLogicWriteInfo.substring(0,44);
		// Both sides are lowercased so that a hex case difference alone does not trigger an
		// admin-zone write.
		writeZeroData = writeZeroData.toLowerCase();
		
		this.oldZeroData = this.oldZeroData.toLowerCase();
		
		if( !oldZeroData.equals(writeZeroData) )
		{
			// Only bytes 2..9 and 14..21 of the admin zone are written; bytes 0..1 and 10..13 are
			// left as they are on the card.
			byte[] bUserTime = new byte[8];
			byte[] bytes = new byte[8];
			
			System.arraycopy(bAdministration, 2, bUserTime, 0, bUserTime.length);
			System.arraycopy(bAdministration, 14, bytes, 0, bytes.length);
			
			//写入公用区数据
			bsuc = mOpCard.WriteDataOf102Card(0, 2, bUserTime.length, bUserTime);
			if( !bsuc )
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);	
				return false;
			}
		
			bsuc = mOpCard.WriteDataOf102Card(0, 14, bytes.length, bytes);
			if( !bsuc )
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);	
				return false;
			}	
		}
			
		
		//验证密钥一
		bsuc = this.mOpCard.Verify102EzKey(1, this.ez1Key.length, this.ez1Key);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);	
			return false;
		}
		
		//擦除数据区
		bsuc = this.mOpCard.EarseEzData(1, 0, bZoneOne.length);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
			return false;
		}
		
		//写入数据一
		bsuc = this.mOpCard.WriteDataOf102Card(1,  0, bZoneOne.length, bZoneOne);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
			return false;
		}
		
		//验证密钥二
		bsuc = this.mOpCard.Verify102EzKey(2, this.ez2Key.length, this.ez2Key);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);	
			return false;
		}
		
		//擦除数据区
		bsuc = this.mOpCard.EarseEzData(2, 0, bZoneTwo.length);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);	
			return false;
		}		
		
		bsuc = this.mOpCard.WriteDataOf102Card(2, 0, bZoneTwo.length, bZoneTwo);
		if( !bsuc )
		{
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);	
			return false;
		}
		
		//需要改变用户密钥 ？
		if( this.bUpdateKey)
		{
			bsuc = this.mOpCard.Update102UserKey( this.newUserKey.length, this.newUserKey);
			if( !bsuc )
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
				return false;				
			}
		}
		
		//发送处理成功
		EnumECode.postMessageToWnd(this.mhWnd, EnumECode.CHARGE_SUCCEED);
		return true;
	}

	@Override
	public void onExceptionKey(Exception e) {
		if( e.getMessage() != null && !e.getMessage().equals("") )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc( e.getMessage() ));
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if( e.getMessage() != null && !e.getMessage().equals("") )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc( e.getMessage() ));
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onResponseKey(String resp) {
		if( resp == null)
		{
			//数据为空
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		
		try
		{		
			//解析成功
			JSONObject nextValue = (JSONObject) new JSONTokener(resp).nextValue();
			
			int status = nextValue.getInt("status");
			if( 1 != status )
			{
				//解析成功，但是服务器返回错误状态
				String msg = nextValue.getString("message");
				msg = msg.trim();
				if( msg != null && !msg.equals("") )
				{
					EnumECode.postMessageToWnd(this.mhWnd, EnumECode.setUNDDesc(msg));
					return;
				}
				else
				{
					EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
					return;						
				}
			}
			else
			{
				//status 字段通过 ，则表示service 接口才没有错误。
				JSONObject data = nextValue.getJSONObject("data");
				
				//抄字段表
				this.oldUserKey = data.getString("regNo");
				// Decodes the regNo hex into userKey; ReadCardData verifies the card with it.
				this.userKey = ByteUtil.hexStr2Byte(this.oldUserKey);
				
				this.mbKeyResponse = true;	
			}
		}
		catch( JSONException e )
		{
			String msg = e.getMessage().trim();
			//解析失败
			if( msg != null && !msg.equals("") )
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.setUNDDesc(e.getMessage()));
				return;
			}
			else
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_JSON_ERROR);
				return;
			}	
		}
	}

	@Override
	public void onResponseRecharge(String resp) {
		if( resp == null)
		{
			//数据为空
			EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		
		try
		{		
			//解析成功
			JSONObject nextValue = (JSONObject) new JSONTokener(resp).nextValue();
			
			int status = nextValue.getInt("status");
			if( 1 != status )
			{
				//解析成功，但是服务器返回错误状态
				String msg = nextValue.getString("message");
				msg = msg.trim();
				if( msg != null && !msg.equals("") )
				{
					EnumECode.postMessageToWnd(this.mhWnd, EnumECode.setUNDDesc(msg));
					return;
				}
				else
				{
					EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
					return;						
				}
			}
			else
			{				
				//status 字段通过 ，则表示service 接口才没有错误。
				JSONObject data = nextValue.getJSONObject("data");
				
				//抄字段表
				this.mLogicWriteInfo = data.getString("toWriteOrdersAutoResult");
				
				//获取到需要的用户密钥
				String key1 = data.getString("key1");
				String key2 = data.getString("key2");
				
				// A new user key is scheduled only when key2 is non-empty and differs from key1,
				// e.g. key1 "1234" with key2 "1234" gives no change.
				if( !key2.equals("") && !key2.isEmpty() && !key1.equals(key2) )
				{
					this.bUpdateKey = true;
					//那么就存在需要修改的用户密钥
					this.newUserKey = ByteUtil.hexStr2Byte( data.getString("key2"));
				}	
				
				//从写卡数据中取出密钥一和密钥二
				this.getEz1Key( this.mLogicWriteInfo.substring(172, 184) );
				
				this.getEz2Key( this.mLogicWriteInfo.substring(312, 320) );
					
				//抄字段表
				this.mWriteLogId = data.getString("writeLogId");
				
				this.mbRechargeResponse = true;		
			}
		}
		catch( JSONException e )
		{
			String msg = e.getMessage().trim();
			//解析失败
			if( msg != null && !msg.equals("") )
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.setUNDDesc(e.getMessage()));
				return;
			}
			else
			{
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_JSON_ERROR);
				return;
			}	
		}
	}

	@Override
	public boolean startRecharge() {
		boolean bsuc;
		do{
			//判断卡是否是可用
			bsuc = this.mOpCard.CheckCard102();
			if( !bsuc )
			{
				//判断卡类型是否正确
				EnumECode.postMessageToWnd(this.mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
				return false;					
			}
						
			//判断用户是否已锁定
			bsuc = this.IsCardAvailable();
			if( !bsuc )
			{
				return bsuc;
			}
		
			bsuc = this.getUserKey();
			if( !bsuc)
			{
				return bsuc;
			}			
					
			//获取用户密钥
			JSONObject sKey = this.getKeyPackage();
			// The next line reads mbKeyResponse right after this call, so the flow depends on
			// onResponseKey having run by the time sendKeyRequest returns.
			this.sendKeyRequest(sKey, this);
			
			//验证密钥是否成功
			if( !this.mbKeyResponse )
			{
				return false;
			}
						
			//读取卡数据
			bsuc = this.ReadCardData();	
			if( !bsuc )
			{
				return bsuc;
			}
							
			//发送充值请求
			JSONObject sRecharge = this.getRechargePackage();
			this.sendRechargeRequest(sRecharge);
			
			//服务器返回成功才写卡数据
			bsuc = false;
			if( this.mbRechargeResponse )
			{
				bsuc = this.WriteCardData();	
			}
			
			//发送通知流程
			JSONObject sNotify = this.getNotifyPackage(bsuc);
			this.sendNotifyRequest(sNotify);
			
			return bsuc;			
			
		}while(false);
	}

}
