/*
 * Recharges a 442 memory card. startRecharge checks the card type, reads all 256 bytes into
 * mLogicReadInfo as hex, and stops unless mCardNo appears in that hex. It then sends the recharge
 * request; onResponseRecharge parses the reply into mLogicWriteInfo, the two keys and mWriteLogId,
 * and sets mbRechargeResponse. Only when that flag is set does WriteCardData check the lock
 * counter, verify key1, write two memory ranges and, if key2 differs, change the password. After
 * the request is sent, the write result is reported with sendNotifyRequest.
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

public class Utils442CardOfXF extends BaseLogicCardRecharge {

	private static final String TAG = "XFCard";

	//购气相关取得参数
	private String m_keyOne = "";
	/**
	 * Hex key strings from the reply: m_keyOne above is verified before writing, and this one
	 * replaces it afterwards when the two differ. Both stay empty until onResponseRecharge runs.
	 */
	private String m_keyTwo = "";


	public Utils442CardOfXF(UtilsBeanRecharge beanRechargeInfo) {
		super(beanRechargeInfo);
	}

	/**
	 * 读取芯片数据，转换为十六进制字符串保存到mLogicReadInfo
	 */
	public boolean ReadCardData() {

		byte[] mParamByteOne = new byte[0x80];
		byte[] mParamByteTwo = new byte[0x80];
		byte[] mParamByteAll = new byte[0x100];

		// The card is read as two 128-byte blocks at offsets 0 and 128 and joined in order. Either
		// failed read posts the same error and leaves mLogicReadInfo unchanged.
		if (!mOpCard.ReadDataOf442Card(0, 128, mParamByteOne)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}

		if (!mOpCard.ReadDataOf442Card(128, 128, mParamByteTwo)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}

		System.arraycopy(mParamByteOne, 0, mParamByteAll, 0, 128);
		System.arraycopy(mParamByteTwo, 0, mParamByteAll, 128, 128);

		// Each byte becomes two hex characters, so mLogicReadInfo holds 512 characters covering
		// the whole card.
		byte[] bDecodeInfo = UtilsCard.byteToHexStringWOT(mParamByteAll).getBytes();
		mLogicReadInfo = new String(bDecodeInfo);

        return true;

	}

	/**
	 * 写数据到芯片
	 *
	 * @return 写卡是否成功
	 */
	public boolean WriteCardData() {

		byte[] bWriteInfoData = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		byte[] bWriteKeyOne = UtilsCard.hexString2HexBytes(m_keyOne.trim());
		byte[] bWriteKeyTwo = UtilsCard.hexString2HexBytes(m_keyTwo.trim());

		if (bWriteInfoData == null || bWriteKeyOne == null || bWriteKeyTwo == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}

		byte[] inDataPartOne = new byte[0xe0];
		// Only card bytes 32 to 255 are written: 96 bytes from offset 32 and 128 bytes from offset
		// 128. The decoded payload therefore needs at least 256 bytes, and its first 32 bytes are
		// not used.
		System.arraycopy(bWriteInfoData, 32, inDataPartOne, 0, 96);

		byte[] inDataPartTwo = new byte[0xe0];
		System.arraycopy(bWriteInfoData, 128, inDataPartTwo, 0, 128);

		byte[] bCounter = new byte[1];
		if (!mOpCard.ReadCounter(bCounter)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
			return false;
		}

		// A zero error counter means the card is locked, so no password verify is attempted.
		if (bCounter[0] == 0) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
			return false;
		}

		if (!mOpCard.VerifyPSW(3, bWriteKeyOne)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}

		if (!mOpCard.WriteDataOf442Card(32, 96, inDataPartOne)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}

		if (!mOpCard.WriteDataOf442Card(128, 128, inDataPartTwo)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}

		//需要修改密码
		if (!Arrays.equals(bWriteKeyOne, bWriteKeyTwo)) {
			// The password changes only after both writes succeed, and is skipped when key2 equals
			// key1 byte for byte.
			if (!mOpCard.UpdatePSW(3, bWriteKeyTwo)) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CHANGE_FAILED);
				return false;
			}
		}

		//参数都设置完成
		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
		return true;

	}

	@Override
	public void onExceptionRecharge(Exception e) {
		if (e.getMessage() == null || e.getMessage().equals("")) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
		}
	}

	@Override
	public void onResponseRecharge(String response) {

		if (response == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
			return;
		}

		try {

			JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
			// Any status other than 1 is a refusal. Its message is shown, or a generic error if it
			// is blank, and no write data is stored.
			if (jsonObject.getInt("status") != 1) {

				// 错误提示
				String messageInfo = jsonObject.getString("message").trim();
				if (messageInfo == null || messageInfo.equals("")) {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
				} else {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(messageInfo));
				}

				return;

			}

			JSONObject objData = jsonObject.getJSONObject("data");

			// 获取到最终返回的需要写卡的数据
			mLogicWriteInfo = objData.getString("toWriteOrdersAutoResult");
			m_keyOne = objData.getString("key1");
			m_keyTwo = objData.getString("key2");
			mWriteLogId = objData.getString("writeLogId");

			// This is set only after every field above is read, so a missing field throws
			// JSONException first and the flag stays false.
			mbRechargeResponse = true;

		} catch (JSONException e) {

			String messageInfo = e.getMessage().trim();
			if (messageInfo == null || messageInfo.equals("")) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
			} else {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
			}

			return;

		}

	}

	@Override
	public boolean startRecharge() {

		if (!mOpCard.CheckCard442()) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		if (!ReadCardData()) {
			return false;
		}

		// The card number only has to appear somewhere in the 512-character hex dump, not at a
		// fixed offset.
		if (mLogicReadInfo.indexOf(mCardNo) == -1) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_NO_ERROR);
			return false;
		}

		sendRechargeRequest(getRechargePackage());

		boolean bWriteResult = false;

		// The card is written only if the reply was parsed; otherwise bWriteResult stays false and
		// that failure is still sent below.
		if (mbRechargeResponse) {
			bWriteResult = WriteCardData();
		}

		/**
		 * 提交充值结果
		 */
		sendNotifyRequest(getNotifyPackage(bWriteResult));

		return bWriteResult;

	}

}
