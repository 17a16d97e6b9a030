/*
 * Recharges a CPU card that holds a money balance. ReadCardData resets the card, keeps the last 16
 * characters of the reset reply as mCardCSN and reads the card info. allowToBuyGas then refuses a
 * card whose number differs from mCardNo or whose balance is not zero. After the charge request,
 * onResponseRecharge splits the reply into mMaintainKey, mLoadKey, mTradeDate and mTradeTime.
 * WriteCardData passes these, with the paid amount and the terminal ID, to CNJEWriteCardInfo, and
 * startRecharge reports the write result in the notice request.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseCangNanCpuCardRecharge;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UtilsCpuCardOfCangNanJE extends BaseCangNanCpuCardRecharge {

    private static final String TAG = "CpuChargeZR";

    public UtilsCpuCardOfCangNanJE(UtilsBeanRecharge beanRechargeInfo) {
        super(beanRechargeInfo);
    }

    private boolean allowToBuyGas(Hashtable<String, String> retHashtable) {

        // A CardNo missing from the table never equals mCardNo, so it fails here with
        // ECHG_CPU_CARDNO_ERR.
        if (!mCardNo.equals(retHashtable.get("CardNo"))) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_CARDNO_ERR);
            return false;
        }

        // Balance is parsed as hex: "00" allows the purchase, while "0A" (10) is refused with
        // ECHG_CPU_READ_BALANCE_JE.
        int lBalance = Integer.valueOf(retHashtable.get("Balance"), 16);
        if (lBalance == 0) {
            return true;
        } else if (lBalance > 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_JE);
            return false;
        }
        EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_ERR_JE);
        return false;


    }

    /**
     * 读取芯片数据
     *
     * @return 卡号匹配且余额为0时返回true
     */
    public boolean ReadCardData() {

        String sCSN = mOpCard.ResetCPUCard(mhWnd);

        if (sCSN == null || sCSN.equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return false;
        }

        // Keeps the last 16 characters of the reset reply. A reply shorter than that makes
        // substring throw.
        mCardCSN = sCSN.substring(sCSN.length() - 16, sCSN.length());

        Hashtable<String, String> retHashtable = mOpCard.CNJEReadCardInfo(mhWnd);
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

        // mPayMoney is parsed as a float and truncated toward zero, so "25.8" becomes 25.
        int mGasCount = (int) Float.valueOf(mPayMoney).floatValue();
        String mTerminalNo = mOpCard.GetTerminalID();

        // The keys, trade date and trade time all come from the server reply, so this call must
        // follow a parsed response.
        boolean bOperateResult = mOpCard.CNJEWriteCardInfo(mhWnd, mGasCount, mTerminalNo, mMaintainKey, mLoadKey, mTradeDate, mTradeTime);

        if (!bOperateResult) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
        }

        return bOperateResult;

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
            // resp must hold at least 64 characters: the first 32 are the maintain key and the
            // next 32 the load key.
            mMaintainKey = mResponse.substring(0, 32);
            mLoadKey = mResponse.substring(32, 64);

            String mDatetimeString = objData.getString("dateTimeString");
            // Characters 0 to 7 become the trade date and 8 to 13 the trade time, so
            // dateTimeString needs at least 14 characters.
            mTradeDate = mDatetimeString.substring(0, 8);
            mTradeTime = mDatetimeString.substring(8, 14);

            mWriteLogId = objData.getString("writeLogId");

            // This is set only after every field above is read, so any missing field leaves the
            // flag false.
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
            // Success is posted here, not in WriteCardData, which only posts failures.
            if (bWriteResult) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
            }
        }

        sendNotifyRequest(getNoticePackage(bWriteResult));

        return bWriteResult;

    }

}
