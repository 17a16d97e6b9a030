/*
 * Recharges a 442 memory card for the gas-valve meter type. startRecharge first checks the card
 * type and the counter, then reads the whole 256-byte card into mLogicReadInfo as hex and asks the
 * server for a recharge package. Only after onResponseRecharge has accepted the reply does it
 * write the returned image back to the card and report the result in a notify request.
 * onResponseRecharge fills mLogicWriteInfo, m_keyOne, m_keyTwo and mWriteLogId, so WriteCardData
 * depends on that step having succeeded first. Failures are posted to mhWnd through
 * EnumECode.postMessageToWnd rather than thrown.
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
 * 442卡充值逻辑（气控阀表）
 **********************************************
 */

public class Utils442CardOfHTDL extends BaseLogicCardRecharge {
    private static final String TAG = "HTDL442Card";
    /**
     * Hex key strings taken from the key1 and key2 fields of a successful server reply; both stay
     * empty until onResponseRecharge reaches its success branch.
     */
    private String m_keyOne = "";
    private String m_keyTwo = "";
    /**
     * 构造函数，注入参数
     */
    public Utils442CardOfHTDL(UtilsBeanRecharge cardInfo) {
        super(cardInfo);
    }
    //卡号为7个字节，分布在A1到A7。
    private String GetCardNo(){
        // Reads the 7 bytes at card addresses 0xA1 to 0xA7 and returns them as hex text, 14
        // characters for 7 bytes; a failed read posts ECHG_442_READ_FAILED and returns an empty
        // string.
        byte[] btCardID = new byte[7];
        if (!mOpCard.ReadDataOf442Card(0xA1, 7, btCardID)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return "";
        }
        String temp = UtilsCard.byteToHexStringWOT(btCardID);
        return (new String(temp.getBytes()));
    }
    /**
     * Reads the single status byte at address 0x27 and compares its hex text: "33" returns false
     * with a prompt to put the card in the meter before buying, and "00" returns true; any other
     * value, or a failed read, returns false with its own message.
     */
    private boolean IsSubmit/*气控阀表是否上表*/(){
        byte[] btOnOff = new byte[1];
        if(!mOpCard.ReadDataOf442Card(0x27,1,btOnOff)){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }
        String temp = UtilsCard.byteToHexStringWOT(btOnOff);
        String strOnOff = new String(temp.getBytes());
        //0x33 表示卡内有余气，0x00 表示已上表
        if(strOnOff.trim().compareToIgnoreCase("33") == 0){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc("燃气卡内有余气,请先上表再购气"));
            return false;
        }else if(strOnOff.trim().compareToIgnoreCase("00") == 0){
            return true;
        }else{
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc("燃气卡有问题，请到移步营业厅处理"));
            return false;
        }
    }

    /**
     * 檢查卡是否可用
     */
    public boolean IsCardAvailable() {
        // Reads the card's one-byte counter; a failed read or a counter of zero stops the
        // recharge, and the zero case is reported as ECHG_442_CARD_LOCKED.
        byte[] bytesVath = new byte[1];
        if (!mOpCard.ReadCounter(bytesVath)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_ERR_COUNTER_FAILED);
            return false;
        }
        if (bytesVath[0] == 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CARD_LOCKED);
            return false;
        }

        return true;
    }

    /**
     * 读卡数据存储到本地变量
     *
     * @return 读取是否成功
     */
    public boolean ReadCardData() {
        //读取0x00-0xFF共256字节，分两次读
        byte[] byDataLow = new byte[128];
        // The card is read as two 128-byte blocks, 0x00-0x7F and 0x80-0xFF, which are joined in
        // address order so that byte n of byData is card address n.
        byte[] byDataHigh = new byte[128];
        byte[] byData = new byte[128*2];
        if (!mOpCard.ReadDataOf442Card(0, 0x80, byDataLow)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }
        if(!mOpCard.ReadDataOf442Card(0x80, 0x80, byDataHigh)){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_READ_FAILED);
            return false;
        }

        System.arraycopy(byDataLow,0,byData,0,128);
        System.arraycopy(byDataHigh,0,byData,128,128);

        //读到的数据需要转换为十六进制字符
        String temp = UtilsCard.byteToHexStringWOT(byData);
        // mLogicReadInfo ends up as 512 hex characters, two per card byte, in address order.
        mLogicReadInfo = new String(temp.getBytes());

        return true;
    }

    /**
     * mLogicWriteCardData写入到卡中
     *
     * @return 写入是否成功
     */
    public boolean WriteCardData() {
        // All three hex strings come from onResponseRecharge; a null result from any of the
        // conversions stops the method before the card is touched.
        byte[] byWriteLogicData = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] byKey11 = UtilsCard.hexString2HexBytes(m_keyOne.trim());
        byte[] byKey22 = UtilsCard.hexString2HexBytes(m_keyTwo.trim());
        if (byWriteLogicData == null || byKey11 == null || byKey22 == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_ILLEGAL);
            return false;
        }

        // The server image follows the same layout as the 256-byte read, so image offset 32 (0x20)
        // maps to card address 0x20. Bytes 32-127 go to 0x20-0x7F and bytes 128-255 go to
        // 0x80-0xFF, so 0x00-0x1F is never written. The decoded image must hold at least 256
        // bytes, or System.arraycopy throws IndexOutOfBoundsException.
        byte[] byWriteData3=new byte[96];
        System.arraycopy(byWriteLogicData, 32, byWriteData3, 0, 96);
        byte[] byWriteData4 = new byte[128];
        System.arraycopy(byWriteLogicData, 0x80, byWriteData4, 0, 128);

        // key1 must be verified before either write; if the check fails, the method returns before
        // any data is written.
        if (!mOpCard.VerifyPSW(3, byKey11)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(0x20, 96, byWriteData3)) {// 0x20
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf442Card(0x80, 128, byWriteData4)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_WRITE_FAILED);
            return false;
        }

        //两个密钥不同时，写卡后将卡密码更新为key2
        if (!Arrays.equals(byKey11,byKey22)){
            if (!mOpCard.UpdatePSW(3, byKey22)) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_442_CHANGE_FAILED);
                return false;
            }
        }


        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    /**
     * 异常处理
     * 因为服务的的异常有两种，一种是在执行中出的异常，直接返回异常内容。另一种，是返回
     * json格式情况下的异常，需要按照{ "status": 2, "message": "" }解析
     */
    @Override
    public void onExceptionRecharge(Exception e) {
        // A non-empty exception message is shown as it is; a null or empty message falls back to
        // EC_SERVER_EXP.
        if (e.getMessage() != null && !e.getMessage().equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    /**
     * http request 服务服务 成功后 对包体内容的解析
     */
    @Override
    public void onResponseRecharge(String strResponseContent) {
        if (strResponseContent == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            try {
                JSONObject obj = (JSONObject) new JSONTokener(strResponseContent).nextValue();
                int nStatus = obj.getInt("status");
                // Any status other than 1 is treated as a refusal and shows the server's trimmed
                // message, or EC_SERVER_DATA_ERROR when that message is blank.
                if (nStatus != 1) {
                    String strMessage = obj.getString("message");
                    strMessage = strMessage.trim();
                    if (strMessage != null && !strMessage.equals("")) {
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strMessage));
                    } else {
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    }
                } else {
                    // On success all four fields must be present. A missing one throws
                    // JSONException, which is caught below, and mbRechargeResponse stays unset
                    // even if some fields before it were already assigned.
                    JSONObject objData = obj.getJSONObject("data");
                    this.mLogicWriteInfo = objData.getString("toWriteOrdersAutoResult");
                    m_keyOne = objData.getString("key1");
                    m_keyTwo = objData.getString("key2");
                    this.mWriteLogId = objData.getString("writeLogId");
                    mbRechargeResponse = true;
                }
            } catch (JSONException e) {
                // Parse errors, including missing fields, are shown with the exception message
                // when it has text, and otherwise as EC_JSON_ERROR.
                String strMessage = e.getMessage();
                strMessage = strMessage.trim();
                if (strMessage != null && !strMessage.equals("")) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                } else {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                }
            }
        }
    }

    /**
     * 开始充值。
     */
    @Override
    public boolean startRecharge() {
        // The card-type check, the counter check and the read must all pass before any network
        // request is made; an early false return sends no notify.
        boolean bResult = false;
        //检测是否为442标准卡
        if(!mOpCard.CheckCard442()){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        //检测卡的状态，卡不可用时不进行充值流程
        if (!this.IsCardAvailable()){
            return false;
        }

        //读卡
        if (!this.ReadCardData()){
            return false;
        }

        //获取充值的包 JSON格式
        JSONObject szRPost = getRechargePackage();
        sendRechargeRequest(szRPost);
        // The card is written only if onResponseRecharge has set mbRechargeResponse by the time
        // sendRechargeRequest returns; otherwise bResult stays false.
        if (mbRechargeResponse) {
            bResult = this.WriteCardData();
        }

        //获取通知的包 JSON格式
        JSONObject szNPost = getNotifyPackage(bResult);
        // The notify request is sent whether or not the write succeeded, and it carries bResult as
        // the outcome of the write.
        sendNotifyRequest(szNPost);

        return bResult;
    }

}
