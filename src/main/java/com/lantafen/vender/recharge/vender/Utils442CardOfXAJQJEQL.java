/*
 * Recharges a 442 card and tags the read data with "@XAJQ" and operation type "0" before the
 * recharge request. startRecharge checks the card type and the error counter, reads all 256 bytes,
 * sends the request, and writes only if mbRechargeResponse is set afterwards. onResponseRecharge
 * stores the write data, both keys and the log id, and sets that flag. WriteCardData verifies
 * key1, rewrites the whole 256-byte area and switches the password to key2 when the keys differ.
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

/**
 * 442 燃气卡充值逻辑
 */
public class Utils442CardOfXAJQJEQL extends BaseLogicCardRecharge {

	private static final String TAG = "Utils442CardOfXAJQJEQL";

	private String m_keyOne = "";
	/**
	 * Password set after writing. When its bytes equal m_keyOne, UpdatePSW is skipped.
	 */
	private String m_keyTwo = "";

	/**
	 * 构造函数
	 */
	public Utils442CardOfXAJQJEQL(UtilsBeanRecharge utilsBeanRecharge) {
		super(utilsBeanRecharge);

	}

	/**
	 * 读取卡号
	 */
	private String GetCardNo() {
		byte[] byCardNo = new byte[7];
		// Reads 7 bytes starting at address 0xA1 (161..167). On failure it posts the error and
		// returns "" rather than null.
		if (!mOpCard.ReadDataOf442Card(0xA1, 7, byCardNo)) {
			// 读卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return "";
		}

		return new String(UtilsCard.byteToHexStringWOT(byCardNo).getBytes());
	}

	/**
	 * 判断气量是否已上报
	 *
	 * @return true,已上报;false,未上报
	 */
	private boolean IsSubmit() {
		byte[] byLiftFlag = new byte[1];
		if (!mOpCard.ReadDataOf442Card(39, 1, byLiftFlag)) {
			// 读卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
			return false;
		}

		String strLiftFlag = new String(UtilsCard.byteToHexStringWOT(byLiftFlag).getBytes());
		// The byte is compared as hex text, ignoring case. Only "00" returns true; "33", every
		// other value and a failed read all return false after posting a message.
		if (strLiftFlag.trim().compareToIgnoreCase("33") == 0) {
			// 气量未上报
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc("燃气卡内有余气,请先上表再购气"));
			return false;
		} else if (strLiftFlag.trim().compareToIgnoreCase("00") == 0) {
			// 气量已上报
			return true;
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc("燃气卡有问题，请到移步营业厅处理"));
			return false;
		}
	}

	public boolean IsCardAvailable() {
		byte[] byErrorCounta = new byte[1];
		if (!mOpCard.ReadCounter(byErrorCounta)) {
			// 读错误计数器不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
			return false;
		}
		// Only an exact 0 is refused; any other value passes.
		if (byErrorCounta[0] == 0) {
			// 密码被锁死
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
			return false;
		}
		return true;
	}

	public boolean ReadCardData() {
		byte[] data0 = new byte[128];
		byte[] data1 = new byte[128];
		byte[] byRd = new byte[256];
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
		// The suffix is appended after conversion, so mLogicReadInfo is the 256-byte hex text
		// followed by "@XAJQ". mOperType is set on every successful read.
		mLogicReadInfo = mLogicReadInfo + "@" + "XAJQ";
		mOperType = "0";
		return true;
	}

	public boolean WriteCardData() {
		byte[] data0 = new byte[128];
		byte[] data1 = new byte[128];
		byte[] byWr = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
		byte[] byPsw0 = UtilsCard.hexString2HexBytes(m_keyOne.trim());
		byte[] byPsw3 = UtilsCard.hexString2HexBytes(m_keyTwo.trim());

		// A null from any conversion stops here before the card is touched.
		if (byWr == null || byPsw0 == null || byPsw3 == null) {
			// 写卡数据非法
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
			return false;
		}
		// byWr must hold at least 256 bytes or these copies throw IndexOutOfBoundsException. The
		// whole card area 0..255 is replaced in two 128-byte writes at matching offsets.
		System.arraycopy(byWr, 0, data0, 0, 128);
		System.arraycopy(byWr, 128, data1, 0, 128);

		// 校验密码
		if (!mOpCard.VerifyPSW(3, byPsw0)) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
			return false;
		}

		if (!mOpCard.WriteDataOf442Card(0, 128, data0)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}
		if (!mOpCard.WriteDataOf442Card(128, 128, data1)) {
			// 写卡不成功
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
			return false;
		}

		// The password changes only after both writes succeed. A failure here returns false with
		// the new data already written.
		if (!Arrays.equals(byPsw0, byPsw3)) {
			// 修改密码
			if (!mOpCard.UpdatePSW(3, byPsw3)) {
				// 修改密码不成功
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CHANGE_FAILED);
				return false;
			}
		}

		EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

		return true;
	}

	@Override
	public void onExceptionRecharge(Exception e) {
		// A null or empty message falls back to the generic server-exception code.
		if (e.getMessage() != null && !e.getMessage().equals(""))
			EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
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
						EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(tip));
					else
						EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
				} else {
					// A missing key throws JSONException after earlier fields have been
					// overwritten, and the flag stays unset.
					JSONObject jsonDataObj = resInfo.getJSONObject("data");
					mLogicWriteInfo = jsonDataObj.getString("toWriteOrdersAutoResult");
					m_keyOne = jsonDataObj.getString("key1");
					m_keyTwo = jsonDataObj.getString("key2");
					mWriteLogId = jsonDataObj.getString("writeLogId");
					mbRechargeResponse = true;
				}

			} catch (JSONException e) {

				String tip = e.getMessage().trim();
				if (tip != null && !tip.equals(""))
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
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
		// Once the request is sent, the notify always follows with the write result.
		sendRechargeRequest(getRechargePackage());
		if (mbRechargeResponse)
			bResult = WriteCardData();

		sendNotifyRequest(getNotifyPackage(bResult));

		return bResult;
	}

}
