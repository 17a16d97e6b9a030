/*
 * Recharges a 442 memory card for a flow that uses a single key. startRecharge checks the card
 * type, refuses a locked card through IsCardAvailable, reads all 256 bytes into mLogicReadInfo as
 * hex, and sends the recharge request. onResponseRecharge stores the write payload, key1 and
 * mWriteLogId and then sets mbRechargeResponse. Only then does WriteCardData verify key1 and write
 * card bytes 32 to 255, with the result reported through sendNotifyRequest. GetCardNo and IsSubmit
 * each read one field from a fixed offset: the card number and the remaining gas.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils442CardOfZT extends BaseLogicCardRecharge {

    private static final String TAG = "ZTCard";

    //购气相关取得参数
    private String m_keyOne = "";

    public Utils442CardOfZT(UtilsBeanRecharge beanRechargeInfo) {
        super(beanRechargeInfo);
    }

    /**
     * 获取卡号
     *
     * @return 卡号，读取失败时为空字符串
     */
    private String GetCardNo() {

        byte[] bCardNo = new byte[4];

        // The card number is the 4 bytes at offset 0x34, stored lowest byte first. A failed read
        // posts the error and yields an empty string.
        if (!mOpCard.ReadDataOf442Card(0x34, 4, bCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return "";
        }

        byte[] bTemp = new byte[4];
        // The bytes are reversed before hex conversion, so read bytes b0 b1 b2 b3 give the hex of
        // b3 b2 b1 b0.
        bTemp[0] = bCardNo[3];
        bTemp[1] = bCardNo[2];
        bTemp[2] = bCardNo[1];
        bTemp[3] = bCardNo[0];

        byte[] bDecodeInfo = UtilsCard.byteToHexStringWOT(bTemp).getBytes();
        return new String(bDecodeInfo);

    }

    /**
     * 检查卡内剩余气量
     *
     * @return 气量为0时返回true
     */
    private boolean IsSubmit() {

        byte[] bGasQuantityData = new byte[2];

        // Remaining gas is the 2 bytes at offset 0x48, low byte first. A failed read returns
        // false, the same as a card that still holds gas.
        if (!mOpCard.ReadDataOf442Card(0x48, 2, bGasQuantityData)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        byte[] bTemp = new byte[2];
        bTemp[0] = bGasQuantityData[1];
        bTemp[1] = bGasQuantityData[0];

        byte[] bDecodeInfo = UtilsCard.byteToHexStringWOT(bTemp).getBytes();

        // The swapped bytes are parsed as hex and divided by 10 with integer division. For
        // example, bytes E8 03 become 03E8 = 1000, giving 100. Raw values 1 to 9 give 0, so they
        // count as empty.
        int lGasQuality = Integer.parseInt(new String(bDecodeInfo), 16) / 10;
        if (lGasQuality == 0) {
            return true;
        }

        // Any remaining amount blocks the purchase, and the amount is included in the message to
        // the user.
        String sErrorMsg = String.format("燃气卡内有余气，气量为%d,请先上表再购气", lGasQuality);
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(sErrorMsg));

        return false;

    }


    /**
     * 检测加密卡是否可用
     *
     * @return 卡未锁定时返回true
     */
    public boolean IsCardAvailable() {
        // 读取错误计数器，为0表示卡已锁定
        byte[] bCounter = new byte[1];

        if (!mOpCard.ReadCounter(bCounter)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
            return false;
        }

        if (bCounter[0] == 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
            return false;
        }

        return true;

    }

    /**
     * 读取芯片数据，转换为十六进制字符串保存到mLogicReadInfo
     */
    public boolean ReadCardData() {

        byte[] mParamByteOne = new byte[0x80];
        byte[] mParamByteTwo = new byte[0x80];
        byte[] mParamByteAll = new byte[0x100];

        // The card is read as two 128-byte blocks at offsets 0 and 128 and joined in order, so
        // mLogicReadInfo ends up with 512 hex characters.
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

        if (bWriteInfoData == null || bWriteKeyOne == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
            return false;
        }

        byte[] inDataPartOne = new byte[0x60];
        // Only card bytes 0x20 to 0xFF are written: 96 bytes from payload offset 0x20 and 128
        // bytes from 0x80, each to the same card offset. The decoded payload must therefore hold
        // at least 256 bytes.
        System.arraycopy(bWriteInfoData, 0x20, inDataPartOne, 0, 96);

        byte[] inDataPartTwo = new byte[0x80];
        System.arraycopy(bWriteInfoData, 0x80, inDataPartTwo, 0, 128);

        // The lock counter is not read here; startRecharge runs IsCardAvailable before reaching
        // this point.
        if (!mOpCard.VerifyPSW(0x03, bWriteKeyOne)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(0x20, 96, inDataPartOne)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(128, 128, inDataPartTwo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        // Success is posted only after both writes. If the second write fails, the first range has
        // already been written.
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

        // The lock check runs before reading, so a locked card stops the flow before any server
        // request.
        if (!IsCardAvailable()) {
            return false;
        }

        if (!ReadCardData()) {
            return false;
        }


        // No card-number match against the dump is done before this request.
        sendRechargeRequest(getRechargePackage());

        boolean bWriteResult = false;

        // The card is written only if the reply was parsed. Otherwise false is still reported in
        // the notify request.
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
