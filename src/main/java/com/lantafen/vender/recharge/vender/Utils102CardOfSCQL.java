/*
 * Runs one recharge of a 102 memory card. startRecharge checks the card type and lock state, then
 * reads the public area and data zones 1 and 2 into one hex string and sends a request to the
 * server. On a status-1 reply it writes the returned order back to the card and then sends a
 * notify report. Fields carry state between steps: ReadCardData fills publicZoneData and the zone
 * keys, onResponseRecharge fills the write order and key1, and the write methods use both, so
 * ReadCardData must run before either write method. Each failure posts an EnumECode message to
 * mhWnd and stops that step.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.Entrance;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils102CardOfSCQL extends BaseLogicCardRecharge {
    private static final String TAG = "SCQLCard";
    /**
     * Holds the server's key1 hex text. The write methods append it to the write order, so the
     * user key is taken from the tail of the combined string.
     */
    private String m_OneAreaKey = "";
    /**
     * Holds bytes 2..9 of the public area as last read. The write methods replace only its first
     * two bytes, so the other six go back to the card unchanged, and they stay zero if
     * ReadCardData never ran.
     */
    private byte[] publicZoneData = new byte[8];
    /**
     * Filled from the last two bytes of the decoded write order; it is verified before any write.
     */
    private byte[] userKey        = new byte[2];
    /**
     * Filled by GetEzKey for zone 1, with its 6-byte length passed as the requested key length.
     */
    private byte[] ez1Key         = new byte[6];
    /**
     * Filled by GetEzKey for zone 2, with its 4-byte length passed as the requested key length.
     */
    private byte[] ez2Key         = new byte[4];

    public Utils102CardOfSCQL(UtilsBeanRecharge tempBean) {
        super(tempBean);
    }

    /**
     * Reads the 5 bytes at position 16 of area 0 and returns them as hex text. On a read failure
     * it posts the error and returns an empty string.
     */
    private String GetCardNo() {
        byte[] szCardNo = new byte[5];
        boolean bResult = mOpCard.ReadDataOf102Card(0, 16, 5, szCardNo);
        if (!bResult) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return "";
        }
        String strCardNo = UtilsCard.byteToHexStringWOT(szCardNo);
        return new String(strCardNo.getBytes());
    }

    /**
     * Reads the 2-byte count at position 2 of zone 1 and parses its hex text in base 16. Only a
     * zero count returns true; any other value is shown in the message and returns false. For
     * example, hex text 012C gives 300.
     */
    private boolean IsSubmit() {
        byte[] gasData = new byte[2];
        boolean bResult = mOpCard.ReadDataOf102Card(1, 2, 2, gasData);
        if (!bResult) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }
        String strPreCount = UtilsCard.byteToHexStringWOT(gasData);
        strPreCount = new String(strPreCount.getBytes());
        int iLastGas = Integer.parseInt(strPreCount, 16);
        if (iLastGas == 0) {
            return true;
        } else {
            String strTexts = String.format("燃气卡内有余气，气量为%d,请先上表再购气", iLastGas);
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strTexts));
            return false;
        }
    }

    /**
     * Reads the byte at position 12 of area 0 and keeps only its high four bits. For example, 0x0A
     * masks to 0 and is reported as locked, while 0x3A masks to 0x30 and passes.
     */
    public boolean IsCardAvailable() {
        byte[] data = new byte[1];
        boolean isRead = mOpCard.ReadDataOf102Card(0, 12, 1, data);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //高四位状态
        byte highState = (byte) (data[0] & 0xF0);
        if (highState == 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads in a fixed order: public area, zone 1, zone 2, EZ1 key, EZ2 key. Any failed read posts
     * a read failure and returns false before mLogicReadInfo is set.
     */
    public boolean ReadCardData() {
        //publicAreaData：公共数据　zone1Data：数据区1  zone2Data：数据区2
        byte[] publicAreaData = new byte[22];
        byte[] zone1Data = new byte[70];
        byte[] zone2Data = new byte[68];
        byte[] readInfoData = new byte[19 + 65];

        //读公共数据
        boolean isRead = mOpCard.ReadDataOf102Card(0, 0, 22, publicAreaData);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //读数据区1
        isRead = mOpCard.ReadDataOf102Card(1, 0, 70, zone1Data);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //读数据区2
        isRead = mOpCard.ReadDataOf102Card(2, 0, 68, zone2Data);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //获取EZ1
        isRead = mOpCard.GetEzKey(1, ez1Key.length, ez1Key);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //获取EZ2
        isRead = mOpCard.GetEzKey(2, ez2Key.length, ez2Key);
        if (!isRead) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // Caches public bytes 2..9 so the later 8-byte public write can send back the six bytes it
        // does not change.
        System.arraycopy(publicAreaData, 2, publicZoneData, 0, publicZoneData.length);
        // Builds the 84-byte record from public bytes 0..21 at 0, zone 1 bytes 1..16 at 22, and
        // zone 2 bytes 2..47 at 38. The sizes give 22 + 16 + 46 = 84, which matches the 19 + 65
        // buffer.
        System.arraycopy(publicAreaData, 0, readInfoData, 0, 22);
        System.arraycopy(zone1Data, 1, readInfoData, 22, 16);
        System.arraycopy(zone2Data, 2, readInfoData, 38, 46);
        // The record is stored as hex text in mLogicReadInfo.
        mLogicReadInfo = UtilsCard.byteToHexStringWOT(readInfoData);
        mLogicReadInfo = new String(mLogicReadInfo.getBytes());

        return true;
    }

    /**
     * Decodes the order and key1, then writes in a fixed sequence: verify the user key, erase and
     * write the public area, then verify, erase and write zone 1, then the same for zone 2. A
     * failure stops at that step, and earlier writes stay on the card.
     */
    public boolean WriteCardData() {
        final int PRIVATE_DATA_BEGIA = 6;
        byte[] szWriteData;
        //step 1: 将服务器返回字符串根据需要转化成byte[]
        String strOrderHex = mLogicWriteInfo + m_OneAreaKey;
        strOrderHex = strOrderHex.trim();
        // A null result means the combined text did not decode, and it is reported as illegal
        // write data.
        byte[] strOrder = UtilsCard.hexString2HexBytes(strOrderHex);

        if (strOrder == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        //USERKEY
        System.arraycopy(strOrder, strOrder.length-userKey.length, userKey, 0, userKey.length);

        szWriteData = new byte[63];
        // Keeps the first 63 bytes (6 + 57): 2 public bytes, 15 zone 1 bytes at 2..16, and 46 zone
        // 2 bytes at 17..62, since 2 + 15 + 46 = 63. Fewer than 63 decoded bytes makes this copy
        // throw.
        System.arraycopy(strOrder, 0, szWriteData, 0, PRIVATE_DATA_BEGIA + 57);

        //step 3: 写公共数据区
        byte[] publicData = new byte[2];
        System.arraycopy(szWriteData, 0, publicData, 0, 2);
        // Only the first two cached public bytes change. For example, new bytes AA BB over cached
        // 11 22 33 44 55 66 77 88 give AA BB 33 44 55 66 77 88.
        System.arraycopy(publicData, 0, publicZoneData, 0, 2);
        //挑选写操作的区
        int iZone1 = 1;         //写区1
        int iZoneBlock = 1;     //写块
        int iZoneSize   = 15;   //写入数据长度
        int iZone2 = 2;         //写区2
        int iZoneBlock2 = 2;     //写块
        int iZoneSize2   = 46;   //写入数据长度

        byte[] zone1Data = new byte[iZoneSize];
        System.arraycopy(szWriteData, 2, zone1Data, 0, iZoneSize);
        byte[] zone2Data = new byte[iZoneSize2];
        System.arraycopy(szWriteData, 17, zone2Data, 0, iZoneSize2);

        //校验用户密钥
        boolean isVeryEz = mOpCard.Verify102UserKey(userKey.length, userKey);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        isVeryEz = mOpCard.GetEzKey(1, ez1Key.length, ez1Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        isVeryEz = mOpCard.GetEzKey(2, ez2Key.length, ez2Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // Erases the same 8 public bytes at position 2 that the next call writes.
        isVeryEz = mOpCard.EarseEzData(0, 2, 8);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
            return false;
        }
        //写公共数据区
        isVeryEz = mOpCard.WriteDataOf102Card(0, 2, 8, publicZoneData);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

        //校验区1密钥
        isVeryEz = mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }
        // The erase covers zone 1 from 0 for 16 bytes, which includes the 15-byte write at
        // position 1 (bytes 1..15).
        isVeryEz = mOpCard.EarseEzData(1, 0, 16);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }
        //写区1
        isVeryEz = mOpCard.WriteDataOf102Card(iZone1, iZoneBlock, iZoneSize, zone1Data);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        //校验区2密钥
        isVeryEz = mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }
        // The erase covers zone 2 from position 2 for 46 bytes, exactly the span written next.
        isVeryEz = mOpCard.EarseEzData(2, 2, 46);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }
        //写区2
        isVeryEz = mOpCard.WriteDataOf102Card(iZone2, iZoneBlock2, iZoneSize2, zone2Data);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        // Success is posted only after the public area and both zones have been written.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    /**
     * Uses the same decoding and byte layout as WriteCardData, with a different order. The public
     * area is written without an erase, and both zones are verified and erased before either zone
     * is written. A failure after the public write leaves that write on the card.
     */
    public boolean WriteCardDataZX() {
        final int PRIVATE_DATA_BEGIA = 6;
        byte[] szWriteData;
        //step 1: 将服务器返回字符串根据需要转化成byte[]
        String strOrderHex = mLogicWriteInfo + m_OneAreaKey;
        strOrderHex = strOrderHex.trim();
        byte[] strOrder = UtilsCard.hexString2HexBytes(strOrderHex);

        if (strOrder == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        //USERKEY
        System.arraycopy(strOrder, strOrder.length-userKey.length, userKey, 0, userKey.length);

        szWriteData = new byte[63];
        System.arraycopy(strOrder, 0, szWriteData, 0, PRIVATE_DATA_BEGIA + 57);

        //step 3: 写公共数据区
        byte[] publicData = new byte[2];
        System.arraycopy(szWriteData, 0, publicData, 0, 2);
        System.arraycopy(publicData, 0, publicZoneData, 0, 2);
        //挑选写操作的区
        int iZone1 = 1;         //写区1
        int iZoneBlock = 1;     //写块
        int iZoneSize   = 15;   //写入数据长度
        int iZone2 = 2;         //写区2
        int iZoneBlock2 = 2;     //写块
        int iZoneSize2   = 46;   //写入数据长度

        byte[] zone1Data = new byte[iZoneSize];
        System.arraycopy(szWriteData, 2, zone1Data, 0, iZoneSize);
        byte[] zone2Data = new byte[iZoneSize2];
        System.arraycopy(szWriteData, 17, zone2Data, 0, iZoneSize2);

        //校验用户密钥
        boolean isVeryEz = mOpCard.Verify102UserKey(userKey.length, userKey);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        //获取密码1
        isVeryEz = mOpCard.GetEzKey(1, ez1Key.length, ez1Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //获取密码2
        isVeryEz = mOpCard.GetEzKey(2, ez2Key.length, ez2Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        //写公共数据区
        isVeryEz = mOpCard.WriteDataOf102Card(0, 2, 8, publicZoneData);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

        //校验区1密钥
        isVeryEz = mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }
        isVeryEz = mOpCard.EarseEzData(1, 0, 16);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }

        //校验区2密钥
        isVeryEz = mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }
        isVeryEz = mOpCard.EarseEzData(2, 2, 46);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }

        //写区1
        isVeryEz = mOpCard.WriteDataOf102Card(iZone1, iZoneBlock, iZoneSize, zone1Data);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        //写区2
        isVeryEz = mOpCard.WriteDataOf102Card(iZone2, iZoneBlock2, iZoneSize2, zone2Data);
        if (!isVeryEz) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    @Override
    public void onExceptionRecharge(Exception tempExcept) {
        if(tempExcept.getMessage() != null && !tempExcept.getMessage().equals("")){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(tempExcept.getMessage()));
        }else{
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    @Override
    public void onResponseRecharge(String tempResponse) {
        if(tempResponse == null){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        }else{
            //返回正常结果
            try {
                JSONObject tempJsonObj = (JSONObject)new JSONTokener(tempResponse).nextValue();
                int iStatus = tempJsonObj.getInt("status");
                if(iStatus != 1){
                    // getString throws JSONException when message is missing, and the catch below
                    // reports it.
                    String strResponseMsg = tempJsonObj.getString("message").trim();
                    if(strResponseMsg != null && !strResponseMsg.equals("")){
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strResponseMsg));
                    }else{
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    }
                }else{
                    JSONObject tempDataJsonObj = tempJsonObj.getJSONObject("data");
                    mLogicWriteInfo = tempDataJsonObj.getString("toWriteOrdersAutoResult");
                    //区1密钥，写卡时拼接在写卡数据之后
                    m_OneAreaKey = tempDataJsonObj.getString("key1");
                    mWriteLogId = tempDataJsonObj.getString("writeLogId");

                    // Set only after all three fields were read, so a missing field leaves it
                    // unset and stops the write.
                    mbRechargeResponse = true;
                }
            } catch (JSONException jsonExp) {
                // Uses the parser's message when it has text, otherwise the generic JSON error
                // code.
                String strExpMsg = jsonExp.getMessage().trim();
                if(strExpMsg != null && !strExpMsg.equals("")){
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(jsonExp.getMessage()));
                }else{
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                }
            }
        }
    }

    @Override
    public boolean startRecharge() {
        boolean bIsSucceed = false;

        //1.读取卡数据
        //校验卡类型
        boolean bIs1 = mOpCard.CheckCard102();
        if(!bIs1){
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return bIsSucceed;
        }

        //校验卡是否被锁
        boolean cardNo = IsCardAvailable();
        if (!cardNo) {
            return bIsSucceed;
        }

        bIs1 = ReadCardData();
        if(!bIs1){
            return bIsSucceed;
        }

        //2.参数先给服务器，返回结果
        sendRechargeRequest(getRechargePackage());
        // Checked right after sendRechargeRequest returns, so a write runs only if the flag was
        // set by then.
        if(mbRechargeResponse){
            // The zhexing factory uses the order that erases both zones before writing either.
            if(Entrance.mCurFactory == EnumFactory.FTY_ZHEXING) {
                bIsSucceed = WriteCardDataZX();
            }else{
                //写卡操作
                bIsSucceed = WriteCardData();
            }
        }
        //4.上报
        sendNotifyRequest(getNotifyPackage(bIsSucceed));

        return bIsSucceed;
    }
}
