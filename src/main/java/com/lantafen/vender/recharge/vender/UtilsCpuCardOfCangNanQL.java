/*
 * Recharges a CPU card that also carries a meter type. ReadCardData resets the card, keeps the
 * last 16 reply characters as mCardCSN and reads the card info. allowToBuyGas then requires the
 * card number to equal mCardNo, MeterType to be "02" and the hex balance to be zero.
 * onResponseRecharge splits the server's resp into mAuthKey and mMaintainKey, and WriteCardData
 * passes them with mGasCount to CNQLWriteCardInfo. startRecharge runs these steps in order and
 * reports the write result in the notice request.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseCangNanCpuCardRecharge;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UtilsCpuCardOfCangNanQL extends BaseCangNanCpuCardRecharge {

    public UtilsCpuCardOfCangNanQL(UtilsBeanRecharge beanRechargeInfo) {
        super(beanRechargeInfo);
    }

    private boolean allowToBuyGas(Hashtable<String, String> retHashtable) {

        if (!mCardNo.equals(retHashtable.get("CardNo"))) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_CARDNO_ERR);
            return false;
        }

        // 只处理表类型为02的卡
        String mMeterType = retHashtable.get("MeterType");
        // Any other meter type, including a missing one, returns false without posting a message.
        if (!"02".equals(mMeterType)) {
            return false;
        }

        // Balance is parsed as hex: "00" allows the purchase, while "0A" (10) is refused with
        // ECHG_CPU_READ_BALANCE.
        int lBalance = Integer.valueOf(retHashtable.get("Balance"), 16);
        if (lBalance == 0) {
            return true;
        } else if (lBalance > 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE);
            return false;
        }
        EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_ERR);
        return false;


    }

    /**
     * 读取芯片数据
     *
     * @return 卡号、表类型匹配且余额为0时返回true
     */
    public boolean ReadCardData() {

        String mCardUid = mOpCard.ResetCPUCard(mhWnd);

        if (mCardUid == null || mCardUid.equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return false;
        }

        // Keeps the last 16 characters of the reset reply. A reply shorter than that makes
        // substring throw.
        mCardCSN = mCardUid.substring(mCardUid.length() - 16, mCardUid.length());

        Hashtable<String, String> retHashtable = mOpCard.CNQLReadCardInfo(mhWnd);
        if (retHashtable == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return false;
        }
        mBuyTimes = String.valueOf(retHashtable.get("BuyTimes"));

        return allowToBuyGas(retHashtable);

    }

    /**
     * 写数据到芯片
     *
     * @return boolean
     */
    public boolean WriteCardData() {

        // mGasCount is not assigned anywhere in this class, while both keys come from the parsed
        // server reply.
        boolean bWriteResult = mOpCard.CNQLWriteCardInfo(mhWnd, mMaintainKey, mAuthKey, mGasCount);

        if (!bWriteResult) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
        }

        return bWriteResult;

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
            String mResponse = objData.getString("resp");
            // The key order here is auth key in the first 32 characters, then maintain key in the
            // next 32, so resp needs at least 64 characters.
            mAuthKey = mResponse.substring(0, 32);
            mMaintainKey = mResponse.substring(32, 64);

            mWriteLogId = objData.getString("writeLogId");

            // This is set only after both keys and writeLogId are read, so a missing field leaves
            // the flag false.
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

        if (!mOpCard.CheckCardCPU()) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        if (!ReadCardData()) {
            return false;
        }

        sendRechargeRequest(getChargePackage());

        boolean bWriteResult = false;

        if (mbRechargeResponse) {
            bWriteResult = WriteCardData();
            // Success is posted here, because WriteCardData only posts failures. The notice below
            // is sent whether or not the write happened.
            if (bWriteResult) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
            }
        }

        sendNotifyRequest(getNoticePackage(bWriteResult));

        return bWriteResult;

    }

}
