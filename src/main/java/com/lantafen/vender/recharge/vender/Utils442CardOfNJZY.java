/*
 * Recharges a 442 gas card that uses only its first 80 bytes. startRecharge checks the card type
 * and the error counter, reads addresses 0 to 79 into mLogicReadInfo, and sends the recharge
 * request. onResponseRecharge stores the payload, key1 and writeLogId and sets mbRechargeResponse,
 * which gates WriteCardData writing 48 bytes at address 32. The card number is not compared, and
 * the notify request is sent with the write result.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfNJZY extends BaseLogicCardRecharge {

	private static final String TAG = "NJZYCard";
	private String m_keyOne = "";

	public Utils442CardOfNJZY(UtilsBeanRecharge beanRecharge) {
		super(beanRecharge);
	}

	public boolean IsCardAvailable() {
		byte[] btCounter = new byte[1];
		if (!mOpCard.ReadCounter(btCounter)) {

			EnumECode.postMessageToWnd(mhWnd,
					EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
			return false;
		}

		// Zero in the counter byte is reported as a locked card. Any non-zero value passes.
		if (btCounter[0] == 0x00) {

			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
			return false;
		}

		return true;
	}

	public boolean ReadCardData() {
		byte[] btDataOf128 = new byte[80];

		// One read of 80 bytes covers addresses 0 to 79, despite the buffer's name.
		if (!mOpCard.ReadDataOf442Card(0, 80, btDataOf128)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}

		mLogicReadInfo = new String(
				UtilsCard.byteToHexStringWOT(btDataOf128).getBytes());
		return true;
	}

	public boolean WriteCardData() {
		byte[] btDataOf448 = UtilsCard
				.hexString2HexBytes(mLogicWriteInfo.trim());
		byte[] btKey = UtilsCard.hexString2HexBytes(m_keyOne.trim());
		if (btDataOf448 == null || btKey == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}
		byte[] btUserData = new byte[0x30];
		// Copies payload bytes 32 to 79, so the payload must decode to at least 80 bytes (160 hex
		// characters), or arraycopy throws.
		System.arraycopy(btDataOf448, 32, btUserData, 0, 48);
		// The key must verify before the 48-byte write. On failure the card is not written.
		if (!mOpCard.VerifyPSW(3, btKey)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}
		if (!mOpCard.WriteDataOf442Card(32, 48, btUserData)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		// 写卡成功
		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
		return true;
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if (e.getMessage() != null && !e.getMessage().equals("")) {
			EnumECode.postMessageToWnd(mhWnd,
					EnumECode.setUNDDesc(e.getMessage()));
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onResponseRecharge(String result) {
		if (result == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}
		try {
			JSONObject jo = (JSONObject) new JSONTokener(result).nextValue();
			int status = jo.getInt("status");
			// Status 1 is success. Other values show the message, or EC_SERVER_DATA_ERROR when it
			// is blank, without reading data.
			if (status != 1) {
				String strDesc = jo.getString("message").trim();
				if (strDesc == null || strDesc.equals("")) {
					EnumECode.postMessageToWnd(mhWnd,
							EnumECode.EC_SERVER_DATA_ERROR);
				} else {
					EnumECode.postMessageToWnd(mhWnd,
							EnumECode.setUNDDesc(strDesc));
				}
				return;
			}
			JSONObject jd = jo.getJSONObject("data");
			mLogicWriteInfo = jd.getString("toWriteOrdersAutoResult");
			m_keyOne = jd.getString("key1");
			mWriteLogId = jd.getString("writeLogId");
			// Set only after all three fields parse, so a missing field leaves the write skipped.
			mbRechargeResponse = true;
		} catch (JSONException e) {
			// Shows the JSON error message, or EC_JSON_ERROR when it is blank.
			String str = e.getMessage().trim();
			if (str == null || str.equals("")) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			} else {
				EnumECode.postMessageToWnd(mhWnd,
						EnumECode.setUNDDesc(e.getMessage()));
			}
		}
	}

	@Override
	public boolean startRecharge() {
		// 检测卡是否是该厂商的卡
		if (!mOpCard.CheckCard442()) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		// 检测卡是否可以使用
		if (!IsCardAvailable()) {
			return false;
		}

		// 读取卡
		if (!ReadCardData()) {
			return false;
		}

		// 发送充值请求
		sendRechargeRequest(getRechargePackage());

		// 写卡
		boolean bRszWriteCard = false;
		// The write runs only if onResponseRecharge accepted the reply by the time
		// sendRechargeRequest returned.
		if (mbRechargeResponse) {
			bRszWriteCard = WriteCardData();
		}

		// 发送报告处理结果请求
		sendNotifyRequest(getNotifyPackage(bRszWriteCard));
		return bRszWriteCard;
	}

}
