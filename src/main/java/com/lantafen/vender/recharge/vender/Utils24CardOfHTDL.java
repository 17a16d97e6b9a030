/*
 * Recharges a 24 card. startRecharge checks the card type, reads 128 bytes from address 0 into
 * mLogicReadInfo as hex, and stops unless that hex contains mCardNo. It then sends the recharge
 * request. onResponseRecharge parses the reply; on status 1 it keeps the write data, key1 and the
 * write log id and sets mbRechargeResponse. Only with that flag set does WriteCardData write back
 * to address 0. A notify request carrying the write result is sent afterwards, whether or not a
 * write happened.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 24卡逻辑处理
 */
public class Utils24CardOfHTDL extends BaseLogicCardRecharge {

    private final static String TAG = "HTDL24Card";

    /**
     * Key1 text from the last status-1 response, placed after "00" in the data WriteCardData
     * decodes; it stays empty until such a response arrives.
     */
    private String m_keyOne;

    public Utils24CardOfHTDL(UtilsBeanRecharge bean) {

        super(bean);

        m_keyOne = "";

    }

    /* 方法介绍：读卡数据 */
    public boolean ReadCardData() {

        byte[] byUserData = new byte[128];

        if (mOpCard.ReadDataOf24Card(0, 128, byUserData)) {

            String sUserDataWOT = UtilsCard.byteToHexStringWOT(byUserData);
            // startRecharge searches this hex string for the card number, so it has to be filled
            // before that check.
            mLogicReadInfo = new String(sUserDataWOT.getBytes());

        } else {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_24_READ_ERR);

            return false;
        }

        return true;
    }

    /* 方法介绍：写卡数据 */
    public boolean WriteCardData() {

        // The write data, then "00", then key1 are joined and trimmed only at the two ends; a null
        // decode result is reported as illegal data.
        byte[] byAllDataWOT = UtilsCard.hexString2HexBytes((mLogicWriteInfo + "00" + m_keyOne)
                .trim());

        if (byAllDataWOT == null) {

            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_24_WRITE_ILLEGAL);

            return false;
        }

        {
            byte[] byUserData = new byte[256];

            // Only the first 128 decoded bytes reach the card at address 0; decoded data shorter
            // than 128 bytes makes arraycopy throw.
            System.arraycopy(byAllDataWOT, 0, byUserData, 0, 128);

            if (!mOpCard.WriteDataOf24Card(0, 128, byUserData)) {

                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.ECHG_24_WRITE_ERR);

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

            // Any status other than 1 is a refusal: the trimmed server message is shown, or a
            // generic data-error code when it is empty, and nothing is stored.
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

            // getString throws JSONException on a missing key. If writeLogId is absent, the write
            // data and key1 have already been replaced but the flag below stays unset.
            JSONObject jsonData = json.getJSONObject("data");

            mLogicWriteInfo = jsonData.getString("toWriteOrdersAutoResult");

            m_keyOne = jsonData.getString("key1");

            mWriteLogId = jsonData.getString("writeLogId");

            // Set after all three fields are read, so a reply missing any of them leaves the flag
            // unset.
            mbRechargeResponse = true;

        } catch (JSONException ex) {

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
        if (!mOpCard.CheckCard24()) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.EC_CARD_TYPE_NOT_MATCH);

            return false;
        }

        // 读卡数据
        if (!ReadCardData())
            return false;

        // 比较卡号
        if (mLogicReadInfo.indexOf(mCardNo) == -1) {

            // indexOf accepts the card number at any position in the hex dump.
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.EC_CARD_NO_ERROR);

            return false;
        }

        // 充值请求
        JSONObject sPackage = getRechargePackage();

        sendRechargeRequest(sPackage);

        // This class sets mbRechargeResponse only in onResponseRecharge, so without a complete
        // status-1 reply no write takes place.
        if (mbRechargeResponse) {
            // 写卡数据
            bResult = WriteCardData();
        }

        // 通知请求
        sPackage = getNotifyPackage(bResult);
        // Sent even when no write was attempted; in that case bResult is still false.
        sendNotifyRequest(sPackage);

        return bResult;
    }

}
