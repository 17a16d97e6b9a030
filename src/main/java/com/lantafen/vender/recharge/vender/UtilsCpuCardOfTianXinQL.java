/*
 * Recharges a gas-volume CPU card. The flow matches the amount card: startRecharge checks the card
 * type and reads the card, storing the diversification factor and purchase count and requiring a
 * matching number and a zero balance. It then sends a recharge request, and when
 * onResponseRecharge accepted the reply, writes mGasCount to the card with the keys and trade date
 * and time taken from that reply. A notification carrying the final result follows the request in
 * every case.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseTianXinCPUCardRecharge;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description 天信强联
 */
public class UtilsCpuCardOfTianXinQL extends BaseTianXinCPUCardRecharge {
    private final static String TAG = "CpuChargeZR";

    public UtilsCpuCardOfTianXinQL(UtilsBeanRecharge pUtilBean) {
        super(pUtilBean);
    }

    private boolean allowToBuyGas(Hashtable<String ,String> rechargInfo){
        String strCardNo2 = rechargInfo.get("CardNo");
        // A card whose number differs from mCardNo is refused before its balance is read.
        if(!mCardNo.equals(strCardNo2)){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_CARDNO_ERR);
            return false;
        }

        // The hex "Balance" must be zero. A positive value posts the general balance message,
        // unlike the amount card, which uses its own codes.
        int cardBalance = Integer.valueOf(rechargInfo.get("Balance"),16);
        if (0 == cardBalance) {
             return true;
        } else if (cardBalance > 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE);
            return false;
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_ERR);
            return false;
        }
    }


    public boolean ReadCardData(){
        Hashtable<String, String> rechargInfo = mOpCard.TXQLReadCardInfo(mhWnd);
        if(null == rechargInfo){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return false;
        }
        // Stored before allowToBuyGas runs, so a refused card still leaves these fields set.
        mCardCSN = rechargInfo.get("DivFactor");
        // The purchase count is read as hex and kept in decimal, so "1F" is stored as "31".
        mBuyTimes = String.valueOf(Integer.valueOf( rechargInfo.get("BuyTimes"), 16));
        return allowToBuyGas(rechargInfo);
    }

    public boolean WriteCardData() {
        // The load is a decimal gas count, not a money amount; a non-numeric mGasCount throws
        // NumberFormatException.
        int nRechargeGasCount = Integer.valueOf(mGasCount);
        boolean bReturn = false;
        String strTermID = mOpCard.GetTerminalID();
        bReturn = mOpCard.TXQLWriteCardInfo(mhWnd, nRechargeGasCount, strTermID,
                                            mMaintainKey, mLoadKey, mTradeDate, mTradeTime);
        if (!bReturn) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
        }
        return bReturn;
    }

    @Override
    public boolean startRecharge() {
        boolean bReturn = false;
        
        boolean bCard = mOpCard.CheckCardCPU();
        if(!bCard){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return bReturn;
        }
        
        if ( !ReadCardData() ) {
            return false;
        }
        
        JSONObject jsPackage = getRechargePackage();
        sendRechargeRequest(jsPackage);//这是充值请求
        // Set only by a status-1 response in onResponseRecharge. When it is false the card is not
        // written, yet the notification below still reports false.
        if(mbRechargeResponse){
            bReturn = WriteCardData();      //写卡
            if (bReturn) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
            }
        }
        JSONObject jsStatistics = getNoticePackage(bReturn);
        sendNotifyRequest(jsStatistics);//这是充值通知

        return bReturn;
    }

    @Override
    public void onExceptionRecharge(Exception exception){
        if(exception.getMessage() != null && !exception.getMessage().equals("")){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(exception.getMessage()));
        }else{
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    @Override
    public void onResponseRecharge(String rsp) {
        if(rsp == null ){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        }else{
            try {
                JSONTokener jsonTokener = new JSONTokener(rsp);
                JSONObject json = (JSONObject) jsonTokener.nextValue();
                int statue = json.getInt("status");
                // A status other than 1 shows the server's trimmed message, or a generic data
                // error when that message is empty.
                if(statue != 1){
                    String msg = json.getString("message").trim();
                    if(msg != null && !msg.equals("")){
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(msg));
                    }else{
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    }
                }else{
                    JSONObject data = json.getJSONObject("data");
                    mLoadKey = data.getString("loadKey");
                    mMaintainKey  = data.getString("maintKey");
                    String strDate = data.getString("dateTimeString");
                    // Characters 0–7 give the trade date and 8–13 the trade time, so at least 14
                    // characters are needed.
                    mTradeDate = strDate.substring(0,8);
                    mTradeTime = strDate.substring(8,14);
                    mWriteLogId = data.getString("writeLogId");
                    mbRechargeResponse = true;
                }
            } catch (JSONException e) {
                // A JSON failure shows its own message when present, otherwise the generic JSON
                // error code, and no write follows.
                String msg = e.getMessage().trim();
                if(msg != null && !msg.equals("")){
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                }else{
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                }
            }
        }
    }
}
