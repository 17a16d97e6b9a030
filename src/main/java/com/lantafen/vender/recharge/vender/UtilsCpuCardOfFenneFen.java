/*
 * Runs one gas recharge on a CPU card and reports every outcome to mhWnd through EnumECode.
 * startRecharge first checks the card type, then reads the card, checking its number and its
 * balance. It then builds the write data and sends a recharge request. onResponseRecharge fills
 * mWriteCardKey, mNewGasRandom, mDateMac2 and mWriteLogId and sets mbRechargeResponse, and
 * WriteCardData reads those same fields to load the card. A notification with the final result is
 * then sent whether the write happened or not, so these fields must be filled by the response
 * before the write step runs.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseFenneFenCPUCardRecharge;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description 中气CPU增气流程
 */
public class UtilsCpuCardOfFenneFen extends BaseFenneFenCPUCardRecharge {
    private final static String TAG = "CpuChargeZR";

    public UtilsCpuCardOfFenneFen(UtilsBeanRecharge pUtilBean) {
        super(pUtilBean);
    }

    /**
     *  初始化中气CPU写卡数据
     */
    private boolean InitCardData(){
        // mGasCount is parsed as a decimal string, so a non-numeric value throws
        // NumberFormatException here.
        int iGasCount = Integer.valueOf(mGasCount);
        String strTermID = mOpCard.GetTerminalID();
        mWriteInfo = mOpCard.InitWriteCPUCardGas(mhWnd, iGasCount, strTermID);
        boolean bReturn = true;
        // A null or empty result counts as failure, so startRecharge stops before any server
        // request is sent.
        if(mWriteInfo==null || "".equals(mWriteInfo)){
            bReturn = false;
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_INIT_ERR);
        }
        return bReturn;
    }

    /**
     * Only a zero balance goes on to the card-number check: a "Money" field of "0000" parses as
     * hex to 0 and continues, while "00C8" parses to 200 and is refused; a negative value comes
     * only from a leading minus sign.
     */
    private boolean allowToBuyGas(Hashtable<String ,String> rechargInfo, boolean isOpenCard){
        int cardBalance = Integer.valueOf(rechargInfo.get("Money"),16);
        if (0 == cardBalance) {
            return setReadCardInfo(rechargInfo, isOpenCard);
        } else if (cardBalance > 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE);
            return false;
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_ERR);
            return false;
        }
    }

    /**
     * Recovery path for result -2 from WriteCPUCardGas. The card balance must already equal the
     * requested gas count. Then the new gas random is written at offset 35 of the 0A file and read
     * back, up to three times.
     */
    private final boolean reWriteCPUCardinfo(){
        int iGasCount = mOpCard.GetBalance(mhWnd);
        if (iGasCount != Integer.valueOf(mGasCount)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_GASCOUNT_ERR);
            return false;
        }

        String str;
        for (int i = 0; i < 3; i++) {
            // The write's own boolean result is ignored; only the read-back comparison below
            // decides success.
            writeCPU0AFile(35, mNewGasRandom, mWriteCardKey);

            str = mOpCard.GetPayRandom(mhWnd);
            if (mNewGasRandom.equals(str))
                return true;
        }
        EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_RANDOM_ERR);
        return false;
    }

    /**
     * Accepts the card only if its number equals mCardNo, which is already set. On a match it
     * keeps the HSM info, the old gas random and the open-card flag for the rest of the recharge.
     */
    private boolean setReadCardInfo(Hashtable<String ,String> rechargInfo, boolean isOpenCard){
        String strCardNo2 = rechargInfo.get("CardNo");
        if(mCardNo.equals(strCardNo2)){
            mReadInfo = rechargInfo.get("HSMInfo");
            mCardNo = rechargInfo.get("CardNo");
            mOldGasRandom = rechargInfo.get("GasRandom");
            mbIsOpenCard = isOpenCard;
        }else{
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_CARDNO_ERR);
            return false;
        }
        return  true;
    }
    
    private boolean writeCPU0AFile(int pos, String data, String key){
        return mOpCard.WriteCPU0AFile(mhWnd, pos, data, key);
    }

    private boolean writeCPUCommonFile(int pos, String data, String key){
        return mOpCard.WriteCPUCommonFile(mhWnd, pos, data, key);
    }

    public boolean ReadCardData(){
        Hashtable<String, String> rechargInfo = mOpCard.ReadCPUCardInfo(mhWnd);
        boolean bReturn = false;
        if(null == rechargInfo){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return bReturn;
        }
        // The hex card type picks the path. 0x10 skips the balance check and marks the card as an
        // open card, and 0x12 needs a zero balance. Every other type only posts a message and
        // leaves the result false.
        int iCardType = Integer.valueOf( rechargInfo.get("CardType"), 16);
        switch(iCardType) {
            case 0x10:
                bReturn = setReadCardInfo(rechargInfo, true);
                break;
            case 0x12:
                bReturn = this.allowToBuyGas(rechargInfo, false /* isOpenCard */);
                break;
            case 0x11:
                // For type 0x11 the balance only chooses which of two messages is posted; the
                // method still returns false.
                int cardBalance = Integer.valueOf(rechargInfo.get("Money"),16);
                if (0 == cardBalance) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_11);
                } else {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_11_EX);
                }
                break;
            case 0x1e:
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_1E);
                break;
            case 0x1f:
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_1F);
                break;
            default:
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_NOT_SUPPORT);
                break;
        }
        return bReturn;
    }

    public boolean WriteCardData() {
        boolean bReturn = false;
        // Uses the MAC, key and gas random that onResponseRecharge stored. A result of 0 is
        // success, -2 tries the recovery in reWriteCPUCardinfo, -1 posts a MAC error and any other
        // value posts an unknown write error.
        int nRet = mOpCard.WriteCPUCardGas(mhWnd, mDateMac2, mWriteCardKey, mNewGasRandom);
        switch (nRet) {

            case 0:
                bReturn = true;
                break;
            case -2:
                bReturn = reWriteCPUCardinfo();
                break;
            case -1:
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_MAC_ERR);
                break;
            default:
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UNKNOW_ERR);
                break;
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

        // The write data must exist before the request is built; a failure here ends the recharge
        // without sending either the request or the notification.
        if (!InitCardData()) {
            return false;
        }
        
        JSONObject jsPackage = getRechargePackage();
        sendRechargeRequest(jsPackage);//这是充值请求

        // In this class only a response with status 1 sets this flag. Without it no card write is
        // tried, but the notification below still goes out with false.
        if(mbRechargeResponse){
            bReturn = WriteCardData();      //写卡
            if (bReturn && mbIsOpenCard) {
                // The flag is cleared so a second write cannot repeat this step. Then "10" is
                // written at offset 8 of the common file, and its result replaces bReturn, so a
                // failed write there reports the whole recharge as failed.
                mbIsOpenCard = !mbIsOpenCard;
                bReturn = writeCPUCommonFile(8, "10", mWriteCardKey);
            }

            if (bReturn) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
            }
        }

        // Sent on every path that got past InitCardData, carrying the final success or failure.
        JSONObject jsStatistics = getNoticePackage(bReturn);
        sendNotifyRequest(jsStatistics);//这是充值通知

        return bReturn;
    }

    @Override
    public void onHExpUPrice(Exception exception) {

    }

    @Override
    public void onHRspUPrice(String response) {

    }

    @Override
    public void onExceptionRecharge(Exception exception){
        // A non-empty exception message is shown as text; otherwise a generic server error code is
        // posted.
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
                // Status 1 means success. Any other status posts the server's trimmed message, or
                // a generic data error when it is empty.
                int statue = json.getInt("status");
                if(statue != 1){
                    String msg = json.getString("message").trim();
                    if(msg != null && !msg.equals("")){
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(msg));
                    }else{
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    }
                }else{
                    JSONObject data = json.getJSONObject("data");
                    // A missing field throws JSONException before mbRechargeResponse is set, so a
                    // partial response never leads to a card write.
                    mWriteCardKey = data.getString("writeKey");
                    mNewGasRandom  = data.getString("gasRandom");
                    mDateMac2  = data.getString("toWriteOrdersCPUForHSHResult");
                    mWriteLogId = data.getString("writeLogId");
                    mbRechargeResponse = true;
                }
            } catch (JSONException e) {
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
