/*
 * Recharges a 442 card whose data area starts at address 8. startRecharge checks the card type and
 * refuses a card whose error counter reads 0. It then reads addresses 8–255 into mLogicReadInfo as
 * one hex string and sends the recharge request. On a status-1 reply, onResponseRecharge stores
 * the write data, key1, key2 and the write log id and sets mbRechargeResponse. WriteCardData then
 * verifies key1, writes the two blocks back, and switches the card key to key2 when the two
 * differ. A notify request with the write result follows, whether or not a write took place.
 * Addresses 0–7 are neither read nor written here.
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
 * 442卡逻辑处理
 */
public class Utils442CardOfCY extends BaseLogicCardRecharge {

    private final static String TAG = "ZZCY442Card";

    /**
     * Key1 from the last status-1 response; it is checked with VerifyPSW and 3 before any write.
     */
    private String m_keyOne;
    /**
     * Key2; it replaces key1 on the card through UpdatePSW only when the two byte arrays differ.
     */
    private String m_keyTwo;

    public Utils442CardOfCY(UtilsBeanRecharge bean) {

        super(bean);

        m_keyOne = "";
        m_keyTwo = "";

    }

    // 检查卡可用性：错误计数器为0表示卡已锁
    public boolean IsCardAvailable() {

        byte[] byCounter = new byte[1];

        if (mOpCard.ReadCounter(byCounter)) {

            // Only a counter of exactly 0 counts as locked; any other byte lets the recharge go
            // on.
            if ((byCounter[0]) == 0x00) {

                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.ECHG_442_CARD_LOCKED);

                return false;
            }

        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);

            return false;
        }

        return true;
    }

    /* 方法介绍：读卡数据 */
    public boolean ReadCardData() {

        // Addresses 0–7 are skipped: this reads 120 bytes from address 8, then 128 bytes from
        // address 128, 248 in all.
        byte[] byUserData1 = new byte[120];
        byte[] byUserData2 = new byte[128];
        byte[] byAllData = new byte[248];

        if (mOpCard.ReadDataOf442Card(8, 120, byUserData1)) {


        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_READ_FAILED);

            return false;
        }

        if (mOpCard.ReadDataOf442Card(128, 128, byUserData2)) {


        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_READ_FAILED);

            return false;
        }

        // In the joined buffer, index 0 holds address 8 and index 120 holds address 128.
        System.arraycopy(byUserData1, 0, byAllData, 0, 120);
        System.arraycopy(byUserData2, 0, byAllData, 120, 128);

        String sUserDataWOT = UtilsCard.byteToHexStringWOT(byAllData);

        mLogicReadInfo = new String(sUserDataWOT.getBytes());


        return true;
    }

    /* 方法介绍：写卡数据 */
    public boolean WriteCardData() {

        byte[] byWTemp = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] byFTemp = UtilsCard.hexString2HexBytes(m_keyOne.trim());
        byte[] bySTemp = UtilsCard.hexString2HexBytes(m_keyTwo.trim());

        // A null from any decode stops the write before the card is touched.
        if (byWTemp == null || byFTemp == null || bySTemp == null) {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_WRITE_ILLEGAL);

            return false;
        }

        byte[] byUserData1 = new byte[120];
        // Bytes 0–119 of the decoded data go to addresses 8–127; decoded bytes 120–127 are not
        // copied.
        System.arraycopy(byWTemp, 0, byUserData1, 0, 120);

        byte[] byUserData2 = new byte[128];
        // Bytes 128–255 go to addresses 128–255, so the decoded data needs at least 256 bytes or
        // arraycopy throws.
        System.arraycopy(byWTemp, 128, byUserData2, 0, 128); // 256

        // Key1 is verified before either write, so a rejected key returns false with the card
        // unchanged.
        if (mOpCard.VerifyPSW(3, byFTemp)) {


        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_VERIFY_FAILED);

            return false;
        }

        if (mOpCard.WriteDataOf442Card(8, 120, byUserData1)) {

        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_WRITE_FAILED);

            return false;
        }

        // If this write fails, the block at addresses 8–127 has already been written.
        if (mOpCard.WriteDataOf442Card(128, 128, byUserData2)) {

        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_442_WRITE_FAILED);

            return false;
        }

        // 比较密钥
        if (!Arrays.equals(byFTemp, bySTemp)) {

            // Reached only when Arrays.equals finds the key contents different; equal keys skip
            // the update.
            if(mOpCard.UpdatePSW(3, bySTemp)) {


            } else {

                // Both blocks are on the card by now, yet this path returns false, and
                // startRecharge passes that result to getNotifyPackage.
                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.ECHG_442_CHANGE_FAILED);

                return false;
            }
        }

        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

        return true;
    }

    // 异常信息处理
    public void onExceptionRecharge(Exception e) {

        // A null or empty message falls back to the generic server-exception code.
        if (e.getMessage() == null || e.getMessage().equals("")) {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.EC_SERVER_EXP);

        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.setUNDDesc(e.getMessage()));
        }

    }

    // 回应报文处理
    public void onResponseRecharge(String sPackage) {

        // A null reply gets its own code and leaves mbRechargeResponse untouched.
        if (null == sPackage) {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.EC_SERVER_DATA_NULL);

            return;
        }

        try {

            // 转JSON对象
            JSONObject json = (JSONObject) new JSONTokener(sPackage)
                    .nextValue();

            // 请求是否成功
            int nStatus = json.getInt("status");

            // Any status other than 1 shows the trimmed server message, or a generic data-error
            // code when that message is empty, and stores nothing.
            if (nStatus != 1) {

                String sResult = json.getString("message").trim();

                if (sResult == null || sResult.equals("")) {

                    EnumECode.postMessageToWnd(mhWnd,
                            EnumECode.EC_SERVER_DATA_ERROR);

                } else {

                    EnumECode.postMessageToWnd(mhWnd,
                            EnumECode.setUNDDesc(sResult));
                }

                return;
            }

            // A missing key throws JSONException partway through, so the fields read so far are
            // replaced while the flag stays unset.
            JSONObject jsonData = json.getJSONObject("data");

            mLogicWriteInfo = jsonData.getString("toWriteOrdersAutoResult");

            m_keyOne = jsonData.getString("key1");

            m_keyTwo = jsonData.getString("key2");

            mWriteLogId = jsonData.getString("writeLogId");

            // Set only after all four fields have been read.
            mbRechargeResponse = true;

        } catch (JSONException ex) {

            // Parse and missing-field errors show their message, or EC_JSON_ERROR when it is
            // empty.
            String sResult = ex.getMessage().trim();

            if (sResult == null || sResult.equals("")) {

                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.EC_JSON_ERROR);

            } else {

                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.setUNDDesc(ex.getMessage()));
            }
        }

    }

    // 启动处理
    public boolean startRecharge() {

        boolean bResult = false;

        // 检查卡类型
        if (!mOpCard.CheckCard442()) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.EC_CARD_TYPE_NOT_MATCH);

            return false;
        }

        // 检查卡可用性
        if (!IsCardAvailable())
            return false;

        // 读卡数据
        if (!ReadCardData())
            return false;

        // 充值请求
        JSONObject sPackage = getRechargePackage();

        sendRechargeRequest(sPackage);

        // Only onResponseRecharge sets this flag in this class, after a complete status-1 reply.
        if (mbRechargeResponse) {
            // 写卡数据
            bResult = WriteCardData();
        }

        // 通知请求
        sPackage = getNotifyPackage(bResult);
        // Sent even when no write happened; bResult is then false.
        sendNotifyRequest(sPackage);

        return bResult;
    }

}
