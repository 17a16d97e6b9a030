/*
 * Recharges a 442 card that uses a single password. startRecharge checks the card type and the
 * error counter, reads the 256-byte card area into mLogicReadInfo, sends the recharge request, and
 * writes only if mbRechargeResponse is set afterwards. onResponseRecharge stores the write data,
 * key1 and the log id and sets that flag. WriteCardData then verifies key1 and writes 96 bytes,
 * never changing the password.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfXA extends BaseLogicCardRecharge {

	private static final String TAG = "XACard";

	/**
	 * Password checked by VerifyPSW before writing; it stays "" until a status-1 response is
	 * parsed.
	 */
	private String m_keyOne = "";

	public Utils442CardOfXA(UtilsBeanRecharge utilsBeanRecharge) {
		super(utilsBeanRecharge);
	}

	public boolean IsCardAvailable() {
		byte[] byErrorCounta = new byte[1];
		if (!mOpCard.ReadCounter(byErrorCounta)) {
			// 读错误计数器不成功
			EnumECode.postMessageToWnd(mhWnd,
					EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
			return false;
		}
		// Only an exact 0 is refused; any other value passes.
		if (byErrorCounta[0] == 0) {
			// 密码被锁死
			EnumECode.postMessageToWnd(mhWnd,
					EnumECode.ECHG_442_CARD_LOCKED);
			return false;
		}
		return true;
	}

	public boolean ReadCardData() {
		byte[] data0 = new byte[128];
		byte[] data1 = new byte[128];
		byte[] byRd = new byte[256];
		// Addresses 0..127 and 128..255 are read separately and joined, so mLogicReadInfo covers
		// all 256 bytes.
		if (!mOpCard.ReadDataOf442Card(0, 128, data0)) {
			// 读卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}
		if (!mOpCard.ReadDataOf442Card(128, 128, data1)) {
			// 读卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}
		System.arraycopy(data0, 0, byRd, 0, 128);
		System.arraycopy(data1, 0, byRd, 128, 128);
		mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(byRd).getBytes());// 将byte[]转换成String
		return true;
	}

	public boolean WriteCardData() {
		byte[] data0 = new byte[96];
		byte[] byWr = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		byte[] byPsw0 = UtilsCard.hexString2HexBytes(m_keyOne.trim());
		
		// A null from either conversion stops here before the card is touched.
		if (byWr == null || byPsw0 == null) {
			// 写卡数据非法
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}
		
		// 拷贝写卡数据
        System.arraycopy(byWr, 32, data0, 0, 96);

		// 校验密码
		if (!mOpCard.VerifyPSW(3, byPsw0)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}

		if (!mOpCard.WriteDataOf442Card(32, 96, data0)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}

		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

		return true;
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if (e.getMessage() != null && !e.getMessage().equals(""))
			EnumECode.postMessageToWnd(mhWnd,
					EnumECode.setUNDDesc(e.getMessage()));
		else
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
	}

	@Override
	public void onResponseRecharge(String sResponse) {
		// 充值接口响应入口
		if (sResponse == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
		} else {
			JSONTokener jsonParser = new JSONTokener(sResponse);
			try {
				JSONObject resInfo = (JSONObject) jsonParser.nextValue();
				int iStatus = resInfo.getInt("status");
				// A status other than 1 leaves mbRechargeResponse false, so no write follows.
				if (iStatus != 1) {
					String tip = resInfo.getString("message").trim();
					if (tip != null && !tip.equals(""))
						EnumECode.postMessageToWnd(mhWnd,
								EnumECode.setUNDDesc(tip));
					else
						EnumECode.postMessageToWnd(mhWnd,
								EnumECode.EC_SERVER_DATA_ERROR);
				} else {
					// If "key1" or "writeLogId" is missing, the JSONException leaves earlier
					// fields already overwritten but the flag unset.
					JSONObject jsonDataObj = resInfo.getJSONObject("data");
					mLogicWriteInfo = jsonDataObj
							.getString("toWriteOrdersAutoResult");
					m_keyOne = jsonDataObj.getString("key1");
					mWriteLogId = jsonDataObj.getString("writeLogId");
					mbRechargeResponse = true;
				}

			} catch (JSONException e) {

				String tip = e.getMessage().trim();
				if (tip != null && !tip.equals(""))
					EnumECode.postMessageToWnd(mhWnd,
							EnumECode.setUNDDesc(e.getMessage()));
				else
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			}
		}
	}

	@Override
	public boolean startRecharge() {
		boolean bResult = false;
		if (!mOpCard.CheckCard442()) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}
		if (!IsCardAvailable())
			return false;
		if (!ReadCardData())
			return false;
		// When a check above fails, the method returns before any request and sends no notify.
		// After the request, the notify is always sent with the write result.
		sendRechargeRequest(getRechargePackage());
		if (mbRechargeResponse)
			bResult = WriteCardData();

		sendNotifyRequest(getNotifyPackage(bResult));

		return bResult;
	}

}
