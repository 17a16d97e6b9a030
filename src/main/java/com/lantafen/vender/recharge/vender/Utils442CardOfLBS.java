/*
 * Recharges a 442 gas card: startRecharge checks the card type and the error counter, then checks
 * that the 4-byte card number at address 14 matches mCardNo. It then reads the first 128 bytes
 * into mLogicReadInfo and sends the recharge request. onResponseRecharge stores the write payload,
 * key1 and writeLogId and sets mbRechargeResponse, and only then does WriteCardData verify the key
 * and write card bytes 32 to 127. Failures are posted to mhWnd as EnumECode messages, and a notify
 * request carrying the write result is sent whether or not the write ran.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfLBS extends BaseLogicCardRecharge {
    private static final String TAG = "LBSCard";

    /**
     * Hex key text from the reply's key1 field. It stays empty until onResponseRecharge succeeds,
     * and WriteCardData decodes it for the password check.
     */
    private String m_keyOne = "";

    public Utils442CardOfLBS(UtilsBeanRecharge beanRecharge) {
        super(beanRecharge);
    }

    /**
     * 获取卡号
     *
     * @return 卡号的十六进制字符串，读取失败返回空串
     */
    private String GetCardNo() {
        String strCardNo = "";
        byte[] btCardNo = new byte[4];
        // Reads the 4 bytes at address 14. On a read failure the empty string returned cannot
        // match a non-empty mCardNo in startRecharge's trimmed comparison.
        if (!mOpCard.ReadDataOf442Card(14, 4, btCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return "";
        }
        strCardNo = new String(UtilsCard.byteToHexStringWOT(btCardNo).getBytes());
        return strCardNo;
    }

    private boolean IsSubmit() {
        String strWriteNum = "";
        String strGasLeft = "";
        String strGaseJKNum = "";
        // Reads three 2-byte fields and returns true only when the write count at 33 and the
        // payment count at 57 have identical hex text. Any read failure returns false before the
        // comparison.
        byte[] btWriteNum = new byte[2];
        byte[] btGasLeft = new byte[2];
        byte[] btGaseJKNum = new byte[2];

        // 读取计次数
        if (!mOpCard.ReadDataOf442Card(33, 2, btWriteNum)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        // 读取缴款次数
        if (!mOpCard.ReadDataOf442Card(57, 2, btGaseJKNum)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        // 读取剩余气量
        if (!mOpCard.ReadDataOf442Card(35, 2, btGasLeft)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        strWriteNum = new String(UtilsCard.byteToHexStringWOT(btWriteNum).getBytes());
        strGaseJKNum = new String(UtilsCard.byteToHexStringWOT(btGaseJKNum).getBytes());

        if (strWriteNum.trim().equals(strGaseJKNum.trim())) {
            return true;
        }

        // Remaining gas is converted only when the two counts differ.
        strGasLeft = new String(UtilsCard.byteToHexStringWOT(btGasLeft).getBytes());
        // The hex digits are parsed as a decimal number, so gas bytes 01 20 give 0120, which is
        // shown as 120.
        String strDesc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", Integer.parseInt(strGasLeft));
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strDesc));

        return false;
    }

    public boolean IsCardAvailable() {
        byte[] btCounter = new byte[1];

        // A failed read and a zero counter get different messages. Any non-zero counter value lets
        // the recharge continue.
        if (!mOpCard.ReadCounter(btCounter)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
            return false;
        }

        if (btCounter[0] == 0x00) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
            return false;
        }

        return true;
    }

    public boolean ReadCardData() {
        byte[] btDataOf128 = new byte[128];

        // One read covers addresses 0 to 127. mLogicReadInfo is replaced only when the read
        // succeeds.
        if (!mOpCard.ReadDataOf442Card(0, 128, btDataOf128)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(btDataOf128).getBytes());
        return true;
    }

    public boolean WriteCardData() {
        byte[] btDataOf448 = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] btKey = UtilsCard.hexString2HexBytes(m_keyOne.trim());
        // Either hex text failing to decode stops the write before the card is touched.
        if (btDataOf448 == null || btKey == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
            return false;
        }

        byte[] btUserData = new byte[96];
        // Takes payload bytes 32 to 127, so the payload must decode to at least 128 bytes (256 hex
        // characters), or arraycopy throws. Bytes 0 to 31 of the payload are never written.
        System.arraycopy(btDataOf448, 32, btUserData, 0, 96);

        // The password check must succeed before the write. On failure nothing is written and
        // false is returned.
        if (!mOpCard.VerifyPSW(3, btKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(32, 96, btUserData)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        // 写卡成功
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }


    @Override
    public void onExceptionRecharge(Exception e) {
        // A null or empty exception message falls back to the generic server-exception code.
        if (e.getMessage() != null && !e.getMessage().equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    @Override
    public void onResponseRecharge(String result) {
        if (result == null) {
            // A null reply returns without setting mbRechargeResponse, so startRecharge skips the
            // write.
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
            return;
        }

        try {
            JSONObject jo = (JSONObject) new JSONTokener(result).nextValue();
            int status = jo.getInt("status");

            // A status of 1 means success. Otherwise the server's message is shown, or
            // EC_SERVER_DATA_ERROR when it is blank, and no data fields are read.
            if (status != 1) {
                String strDesc = jo.getString("message").trim();
                if (strDesc == null || strDesc.equals("")) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                } else {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strDesc));
                }
                return;
            }

            // The flag is set only after all three fields are read. A missing field throws
            // JSONException and leaves it unset, though fields read before it keep their new
            // values.
            JSONObject jd = jo.getJSONObject("data");
            mLogicWriteInfo = jd.getString("toWriteOrdersAutoResult");
            m_keyOne = jd.getString("key1");
            mWriteLogId = jd.getString("writeLogId");
            mbRechargeResponse = true;
        } catch (JSONException e) {
            // JSON errors show their message, or EC_JSON_ERROR when it is blank.
            String str = e.getMessage().trim();
            if (str == null || str.equals("")) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
            } else {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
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

        // 比对卡号
        if (!GetCardNo().trim().equals(mCardNo.trim())) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_NO_ERROR);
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
        // The write runs only if onResponseRecharge has set mbRechargeResponse by the time
        // sendRechargeRequest returns.
        if (mbRechargeResponse) {
            bRszWriteCard = WriteCardData();
        }

        // 发送报告处理结果请求
        sendNotifyRequest(getNotifyPackage(bRszWriteCard));
        return bRszWriteCard;
    }
}
