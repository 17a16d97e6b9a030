/*
 * Issues a 442 logic card whose data spans two zones. startActivate checks the card type and
 * counter, then sends the activation request. onResponseActivate keeps the returned hex buffer and
 * key and sets mbActivateOK. WriteCardData splits the buffer into 96 and 128 bytes, verifies the
 * original key, writes both zones and then replaces the key. Every failing step posts an EnumECode
 * message to mhWnd and returns false.
 */
package com.lantafen.vender.activate.vender;

import com.lantafen.utils.UtilsBeanActivate;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.activate.base.BaseActivateLogicCard;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @Description: ICIssue
 */
public class Utils442CardOfHTWYBIssue extends BaseActivateLogicCard
{
	private final static String TAG = "HTWYBCard";
	/**
	 * Hex key used both for VerifyPSW and as the reference that decides whether the key needs
	 * changing.
	 */
	private String mKeyOriginal = "FFFFFF";
	private String m_keyNew = "";

	public Utils442CardOfHTWYBIssue(UtilsBeanActivate Activate) {
		super(Activate);
	}
	
	/**
	 * A counter read failure or a remaining count of 0 stops issuing with an error; any nonzero
	 * count passes.
	 */
	public boolean IsCardAvailable()
	{
		byte[] bRemainCnt;
		bRemainCnt	= new byte[1];
		if(false==mOpCard.ReadCounter(bRemainCnt))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
			return false;
		}	    
		if( 0 == bRemainCnt[0] )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
			return false;
		}

		return true;
	}	
	
	public boolean WriteCardData()
	{
		byte[] bDataBuffer_write = UtilsCard.hexString2HexBytes(this.mLogicWriteInfo.trim());
		byte[] strOriKey = UtilsCard.hexString2HexBytes(this.mKeyOriginal.trim());
		byte[] strNewKey = UtilsCard.hexString2HexBytes(this.m_keyNew.trim());
		// An undecodable original key is also rejected here, before anything touches the card.
		if(null == bDataBuffer_write || null == strNewKey || null == strOriKey)
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}		

		// 第一段数据（96字节）
		byte[] dataZone1 = new byte[96];
		// The buffer must decode to at least 224 bytes: bytes 0 to 95 fill this zone and bytes 96
		// to 223 the next; fewer makes System.arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(bDataBuffer_write, 0, dataZone1, 0, dataZone1.length);

		// 第二段数据（128字节）
		byte[] dataZone2 = new byte[128];
		System.arraycopy(bDataBuffer_write, 96, dataZone2, 0, dataZone2.length);
		
		// 校验密码
		if(false==mOpCard.VerifyPSW(3, strOriKey))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}
		// 写第一段数据，地址32起
		if(false==mOpCard.WriteDataOf442Card(32, 96, dataZone1))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		// 写第二段数据，地址128起
		if(false==mOpCard.WriteDataOf442Card(128, 128, dataZone2))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		//更新密码
		// 如果密钥相同，则不用修改密码
		if (Arrays.equals(strOriKey, strNewKey) ||
			mOpCard.UpdatePSW(3, strNewKey))
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ISSUE_SUCCEED);
			return true;
		}
		else
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CHANGE_FAILED);
			return false;
		}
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
				// Status 1 stores "buffer" and "key" and marks activation done; other statuses
				// post the server message, or a data error when the message is empty.
				JSONObject jsonObject = (JSONObject) new JSONTokener(str).nextValue();						
				int nStatus = jsonObject.getInt("status");
				if (nStatus == 1)
				{
					JSONObject ojstring = jsonObject.getJSONObject("data");
					//开户信息
					mLogicWriteInfo = ojstring.getString("buffer");
					//安全密钥
					m_keyNew = ojstring.getString("key");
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
		
		if( false==this.mOpCard.CheckCard442() )
		{
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}		
		if( !this.IsCardAvailable() )
		{
			return false;
		}
		
		// WriteCardData runs only if mbActivateOK is already set when this request call returns.
		this.sendActivateRequest(this.getActivatePackage());
		
		if(this.mbActivateOK)
		{
			return this.WriteCardData();
		}
		else
		{
			return false;
		}
	}
	
}
