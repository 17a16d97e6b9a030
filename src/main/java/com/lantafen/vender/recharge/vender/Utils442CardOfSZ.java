/*
 * Runs one recharge of a 442 card. startRecharge checks the card type and the error counter, reads
 * all 256 bytes, sends the recharge request, and writes the card only if mbRechargeResponse is
 * true afterwards. onResponseRecharge is where this code fills mLogicWriteInfo, m_keyOne, m_keyTwo
 * and mWriteLogId and sets that flag, so WriteCardData relies on it having run first. The write
 * verifies key1, writes three byte ranges, then switches the password to key2.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfSZ extends BaseLogicCardRecharge {

	private static final String TAG = "SZCard";

	private String m_keyOne = "";
	/**
	 * Password set after writing. When its bytes equal m_keyOne, UpdatePSW is skipped and the
	 * password stays as it was.
	 */
	private String m_keyTwo = "";

	public Utils442CardOfSZ(UtilsBeanRecharge utilsBeanRecharge) {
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
		// Only an exact 0 is refused; any other byte value, negative ones included, passes.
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
		// Two 128-byte reads at addresses 0 and 128 are joined before conversion, so
		// mLogicReadInfo covers card bytes 0..255.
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
		byte[] data0 = new byte[13];
		byte[] data1 = new byte[96];
		byte[] data2 = new byte[128];
		byte[] byWr = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		byte[] byPsw0 = UtilsCard.hexString2HexBytes(m_keyOne.trim());
		byte[] byPsw3 = UtilsCard.hexString2HexBytes(m_keyTwo.trim());
		
		if (byWr == null || byPsw0 == null || byPsw3 == null) {
			// 写卡数据非法
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}
		// byWr must hold at least 256 bytes or these copies throw IndexOutOfBoundsException. Each
		// source offset equals its card address, e.g. byWr[8..20] goes to addresses 8..20, so card
		// bytes 0..7 and 21..31 are never written.
		System.arraycopy(byWr, 8, data0, 0, 13);
		System.arraycopy(byWr, 32, data1, 0, 96);
		System.arraycopy(byWr, 128, data2, 0, 128);

		// 校验密码
		if (!mOpCard.VerifyPSW(3, byPsw0)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}

		if (!mOpCard.WriteDataOf442Card(8, 13, data0)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		if (!mOpCard.WriteDataOf442Card(32, 96, data1)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		if (!mOpCard.WriteDataOf442Card(128, 128, data2)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
       
		// The password changes only after all three writes succeed. If UpdatePSW fails, false is
		// returned while the new data is already on the card.
		if (!Arrays.equals(byPsw0, byPsw3)) {
			// 修改密码
			if (!mOpCard.UpdatePSW(3, byPsw3)) {
				// 修改密码不成功
				EnumECode.postMessageToWnd(mhWnd,
						EnumECode.ECHG_442_CHANGE_FAILED);
				return false;
			}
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
				// Any status other than 1 leaves mbRechargeResponse unchanged, so startRecharge
				// skips the write.
				if (iStatus != 1) {
					String tip = resInfo.getString("message").trim();
					if (tip != null && !tip.equals(""))
						EnumECode.postMessageToWnd(mhWnd,
								EnumECode.setUNDDesc(tip));
					else
						EnumECode.postMessageToWnd(mhWnd,
								EnumECode.EC_SERVER_DATA_ERROR);
				} else {
					// Fields are assigned one by one. If a later key is missing, getString throws,
					// the earlier fields keep their new values, and the flag is not set.
					JSONObject jsonDataObj = resInfo.getJSONObject("data");
					mLogicWriteInfo = jsonDataObj
							.getString("toWriteOrdersAutoResult");
					m_keyOne = jsonDataObj.getString("key1");
					m_keyTwo = jsonDataObj.getString("key2");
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
		// When a check above fails, the method returns before any request and no notify is sent.
		// Once the request is sent, the notify always follows, carrying false when no valid
		// response arrived.
		sendRechargeRequest(getRechargePackage());
		if (mbRechargeResponse)
			bResult = WriteCardData();

		sendNotifyRequest(getNotifyPackage(bResult));

		return bResult;
	}

}
