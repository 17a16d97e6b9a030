/*
 * Recharges a 442 gas card whose data spans 256 bytes. startRecharge checks the card type and the
 * error counter, then reads addresses 0 to 255 in two 128-byte reads into mLogicReadInfo and sends
 * the recharge request. onResponseRecharge stores the write payload, key1 and writeLogId and sets
 * mbRechargeResponse. Only after that does WriteCardData verify the key and write two regions, 32
 * to 127 and 128 to 255. Unlike a card-number check, no comparison with mCardNo is made here.
 * Every failure posts an EnumECode message to mhWnd, and the notify request is always sent with
 * the write result.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfLBSNN extends BaseLogicCardRecharge {

    private static final String TAG = "LBSNNCard";

    /**
     * Hex key text taken from the reply's key1 field and used by WriteCardData for VerifyPSW.
     */
    private String m_keyOne = "";

    public Utils442CardOfLBSNN(UtilsBeanRecharge beanRecharge) {
        super(beanRecharge);
    }

    private String GetCardNo() {
        String strCardNo = "";
        byte[] btCardNo = new byte[4];
        // Reads the 4 bytes at address 14 as hex text, or returns an empty string after posting a
        // read-failure message.
        if (!mOpCard.ReadDataOf442Card(14, 4, btCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return "";
        }
        strCardNo = new String(UtilsCard.byteToHexStringWOT(btCardNo).getBytes());
        return strCardNo;
    }

    private boolean IsSubmit() {
        String strGasLeft = "";
        byte[] btGasLeft = new byte[2];
        byte[] btGasJKNum = new byte[16];
        // 读取剩余气量，失败时不中断
        mOpCard.ReadDataOf442Card(35, 2, btGasLeft);

        // 读取缴款次数
        if (!mOpCard.ReadDataOf442Card(48, 16, btGasJKNum)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        String strGasJkNum = new String(UtilsCard.byteToHexStringWOT(btGasJKNum).getBytes());
        // Matches only when all 16 bytes are 0xFF, written as 32 lowercase f characters. In that
        // case the remaining gas is reported and false is returned. Any other content returns
        // true.
        if (strGasJkNum.equals("ffffffffffffffffffffffffffffffff")) {
            strGasLeft = new String(UtilsCard.byteToHexStringWOT(btGasLeft).getBytes());
            // The gas hex digits are parsed as decimal, so bytes 00 35 give 35.
            String strDesc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", Integer.parseInt(strGasLeft));
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strDesc));
            return false;
        } else {
            return true;
        }
    }

    public boolean IsCardAvailable() {
        byte[] btCounter = new byte[1];

        if (!mOpCard.ReadCounter(btCounter)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
            return false;
        }

        // A zero counter byte is treated as a locked card. Any other value passes.
        if (btCounter[0] == 0x00) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
            return false;
        }

        return true;
    }

    public boolean ReadCardData() {
        byte[] btDataOf256 = new byte[256];
        byte[] btDataOf128_1 = new byte[128];
        byte[] btDataOf128_2 = new byte[128];

        if (!mOpCard.ReadDataOf442Card(0, 128, btDataOf128_1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        // Both halves must read successfully before they are joined. Each half is copied to its
        // own offset, so the hex text follows card order from 0 to 255.
        if (!mOpCard.ReadDataOf442Card(128, 128, btDataOf128_2)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        System.arraycopy(btDataOf128_1, 0, btDataOf256, 0, 128);
        System.arraycopy(btDataOf128_2, 0, btDataOf256, 128, 128);
        mLogicReadInfo = new String(UtilsCard.byteToHexStringWOT(btDataOf256).getBytes());
        return true;
    }

    public boolean WriteCardData() {
        byte[] btDataOf448 = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] btKey = UtilsCard.hexString2HexBytes(m_keyOne.trim());
        // Stops before touching the card if either hex text fails to decode.
        if (btDataOf448 == null || btKey == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
            return false;
        }

        byte[] btUserData = new byte[0xE0];
        // Payload bytes 32 to 127 go into the first buffer. Only its first 96 of 224 bytes are
        // written.
        System.arraycopy(btDataOf448, 32, btUserData, 0, 96);

        byte[] btUserData2 = new byte[0xE0];
        // Payload bytes 128 to 255 need a payload of at least 256 bytes (512 hex characters), or
        // arraycopy throws.
        System.arraycopy(btDataOf448, 128, btUserData2, 0, 128);

        // Password verification precedes both writes.
        if (!mOpCard.VerifyPSW(3, btKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(32, 96, btUserData)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        // If this second write fails, the first region is already written, yet false is returned.
        if (!mOpCard.WriteDataOf442Card(128, 128, btUserData2)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        // 写卡成功
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

        return true;
    }

    @Override
    public void onExceptionRecharge(Exception e) {
        // Shows the exception text, or the generic server-exception code when it is null or empty.
        if (e.getMessage() != null && !e.getMessage().equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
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

            // Any status other than 1 shows the server message, or EC_SERVER_DATA_ERROR when it is
            // blank, and leaves mbRechargeResponse unset.
            if (status != 1) {
                String strDesc = jo.getString("message").trim();
                if (strDesc == null || strDesc.equals("")) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                } else {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strDesc));
                }
                return;
            }

            // The flag is set last, so a missing field throws before it and the write is skipped.
            JSONObject jd = jo.getJSONObject("data");
            mLogicWriteInfo = jd.getString("toWriteOrdersAutoResult");
            m_keyOne = jd.getString("key1");
            mWriteLogId = jd.getString("writeLogId");
            mbRechargeResponse = true;
        } catch (JSONException e) {
            // JSON failures show their message, or EC_JSON_ERROR when it is blank.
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
        // 读取卡
        if (!ReadCardData()) {
            return false;
        }
        // 发送充值请求
        sendRechargeRequest(getRechargePackage());
        // 写卡
        boolean bRszWriteCard = false;
        // The write happens only if the reply was accepted by the time sendRechargeRequest
        // returns.
        if (mbRechargeResponse) {
            bRszWriteCard = WriteCardData();
        }
        // 发送报告处理结果请求
        sendNotifyRequest(getNotifyPackage(bRszWriteCard));
        return bRszWriteCard;
    }
}
