/*
 * Runs a recharge on a 102-type memory card. startRecharge checks the card type and lock state and
 * reads the 22-byte public zone as key-request data, and onResponseKey then supplies the user key.
 * With that key, ReadCardData reads the public zone, zone one and zone two into one hex string for
 * the recharge request. onResponseRecharge supplies the write image, both zone keys and an
 * optional new user key, and WriteCardData applies them. The fields carry keys and the public-zone
 * snapshot between these steps, so each response callback must run before the card step that uses
 * its fields.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils102CardOfKYBJ extends BaseLogicCardRecharge implements IListenerKey {
    private static final String TAG = "QC8B";
    /**
     * Decoded from the server's regNo in onResponseKey, replacing this 2-byte default at whatever
     * length the hex gives; ReadCardData verifies with that length.
     */
    private byte[] userKey = new byte[2];
    /**
     * Filled from the card by GetEzKey in ReadCardData, but onResponseRecharge overwrites it from
     * bytes 86–91 of the write image before WriteCardData verifies zone one with it.
     */
    private byte[] ez1Key = new byte[6];
    /**
     * Same as ez1Key, but taken from write-image bytes 156–159 and used to verify zone two.
     */
    private byte[] ez2Key = new byte[4];
    private String oldUserKey = "";
    /**
     * Written to the card only when bUpdateKey is true, as the last step of WriteCardData.
     */
    private byte[] newUserKey = new byte[2];
    private boolean bUpdateKey = false;
    /**
     * Hex snapshot of the public zone taken by getUserKey; WriteCardData compares it with the
     * first 44 write characters to decide whether the public zone must be rewritten.
     */
    private String oldZeroData = "";

    public Utils102CardOfKYBJ(UtilsBeanRecharge beanRechage) {
        super(beanRechage);
    }

    /***********************************************************************
     * 判断卡内是否有余气，有余气必须上表才能购气
     * 一区偏移2起4Byte与偏移10起4Byte比较
     **********************************************************************/
    private boolean IsSubmit() {
        // Reads the zone-one values at offsets 2 and 10 and compares them as hex text. Equal
        // values post the remaining amount and return false, and a read failure also returns
        // false, so false alone does not tell the two apart.
        byte[] ascAddr0 = new byte[4];
        byte[] ascAddr1 = new byte[4];
        if (!mOpCard.ReadDataOf102Card(0x01, 0x02, 4, ascAddr0)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0x01, 0x0A, 4, ascAddr1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        String my_ascAddr0 = Hex.byteArrayToString(ascAddr0);
        String my_ascAddr1 = Hex.byteArrayToString(ascAddr1);
        if (my_ascAddr0.trim().compareToIgnoreCase(my_ascAddr1.trim()) == 0) {
            // 相等说明有余气，需要先上表再购气
            String s_rest = String.format("燃气卡内有余气，气量为%d,请先上表再购气", Integer.valueOf(my_ascAddr0));
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(s_rest));
            return false;
        }

        return true;
    }

    /***********************************************************************
     * 获取第一区密钥（6Byte，Hex编码）
     * 获取第二区密钥（4Byte，Hex编码）
     **********************************************************************/
    private void getEz1Key(String eztwokey) {
        // A null or empty argument leaves the current key untouched. The caller passes 12 hex
        // characters, which give exactly the 6 bytes copied.
        if (eztwokey == null || eztwokey.equals(""))
            return;

        byte[] keybuf = ByteUtil.hexStr2Byte(eztwokey);
        System.arraycopy(keybuf, 0, ez1Key, 0, ez1Key.length);
    }

    /**
     * Copies the first 4 decoded bytes; the caller passes 8 hex characters.
     */
    private void getEz2Key(String eztwokey) {
        if (eztwokey == null || eztwokey.equals(""))
            return;

        byte[] keybuf = ByteUtil.hexStr2Byte(eztwokey);
        System.arraycopy(keybuf, 0, ez2Key, 0, ez2Key.length);
    }

    /***********************************************************************
     * 读取公共区22字节，作为密钥请求数据
     **********************************************************************/
    private boolean getUserKey() {
        // This read happens before any user-key verification and feeds the key request.
        byte[] buffer = new byte[22];
        if (!mOpCard.ReadDataOf102Card(0x00, 0x00, 22, buffer)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 22 bytes become 44 hex characters; the "@KY" suffix marks the request data that
        // startRecharge sends through getKeyPackage.
        oldZeroData = UtilsCard.byteToHexStringWOT(buffer);
        mLogicKeyInfo = new String(oldZeroData.getBytes());
        mLogicKeyInfo += "@KY";
        return true;
    }

    /** 卡检测 */
    public boolean IsCardAvailable() {
        byte[] statuus = new byte[1];
        if (!mOpCard.ReadDataOf102Card(0x00, 0x0C, 1, statuus)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 卡状态：高四位全为0表示卡被锁
        byte status = (byte) (statuus[0] & 0xF0);
        if (status == 0x00) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
            return false;
        }

        return true;
    }

    /** 读卡数据（包括公共区） */
    public boolean ReadCardData() {
        byte[] buffuo = new byte[22];
        byte[] buffuz = new byte[70];
        byte[] buffut = new byte[68];
        byte[] buffuc = new byte[160];

        // 执行用户密钥验证
        if (!mOpCard.Verify102UserKey(userKey.length, userKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0x00, 0x00, 22, buffuo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0x01, 0x00, 70, buffuz)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0x02, 0x00, 68, buffut)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 获取一区密钥
        if (!mOpCard.GetEzKey(0x01, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 获取二区密钥
        if (!mOpCard.GetEzKey(0x02, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // Builds the recharge request image as public(22) + zone one(70) + zone two(68) = 160
        // bytes, 320 hex characters, then appends a fixed run of F characters. WriteCardData
        // expects the same offsets back.
        System.arraycopy(buffuo, 0, buffuc, 0, 22);
        System.arraycopy(buffuz, 0, buffuc, 22, 70);
        System.arraycopy(buffut, 0, buffuc, 22 + 70, 68);
        mLogicReadInfo = UtilsCard.byteToHexStringWOT(buffuc);
        mLogicReadInfo += "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        return true;
    }

    /**
     * 写卡数据（包括公共区、一区、二区）
     */
    public boolean WriteCardData() {
        // The server image must decode to at least 160 bytes with the same layout as ReadCardData;
        // anything shorter is rejected before any write.
        byte[] mWriteData = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        if (mWriteData == null || mWriteData.length < 160) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        // 拆分公共区、一区、二区数据
        byte[] zoneuo = new byte[22];
        byte[] zoneuz = new byte[70];
        byte[] zoneu1 = new byte[68];
        System.arraycopy(mWriteData, 0, zoneuo, 0, 22);
        System.arraycopy(mWriteData, 22, zoneuz, 0, 70);
        System.arraycopy(mWriteData, 22 + 70, zoneu1, 0, 68);

        // 公共区数据有变化时才更新
        {
            // Only when the public zone differs are bytes 2–9 and 14–21 rewritten; bytes 0–1 and
            // 10–13 keep whatever the card holds.
            String mWrite = mLogicWriteInfo.substring(0, 22 * 2).toLowerCase();
            oldZeroData = oldZeroData.toLowerCase();

            if (!oldZeroData.equals(mWrite)) {
                // 公共区偏移2起8字节
                byte[] wr1 = new byte[8];
                System.arraycopy(zoneuo, 2, wr1, 0, 8);

                // 公共区偏移14起8字节
                byte[] wr2 = new byte[8];
                System.arraycopy(zoneuo, 14, wr2, 0, 8);

                if (!mOpCard.WriteDataOf102Card(0x00, 0x02, 8, wr1)) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
                    return false;
                }

                if (!mOpCard.WriteDataOf102Card(0x00, 0x0E, 8, wr2)) {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
                    return false;
                }
            }
        }

        // 执行一区密钥验证
        if (!mOpCard.Verify102EzKey(0x01, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }

        // 一区擦除
        if (!mOpCard.EarseEzData(0x01, 0x00, 70)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }

        // 写_一区指定长度数据
        if (!mOpCard.WriteDataOf102Card(0x01, 0x00, 70, zoneuz)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        // 执行二区密钥验证
        if (!mOpCard.Verify102EzKey(0x02, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }

        // 二区擦除
        if (!mOpCard.EarseEzData(0x02, 0x00, 68)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }

        // 写_二区指定长度数据
        if (!mOpCard.WriteDataOf102Card(0x02, 0x00, 68, zoneu1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        // The user-key change comes after both zones are written. If it fails, the zones already
        // hold the new data, yet false is returned and reported in the notify request.
        if (bUpdateKey) {
            // 修改用户密钥
            if (!mOpCard.Update102UserKey(newUserKey.length, newUserKey)) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
                return false;
            }
        }

        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    @Override
    public void onExceptionKey(Exception e) {
        // A null or empty exception message falls back to the generic server-exception code.
        if (e.getMessage() != null && !e.getMessage().equals(""))
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        else
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
    }

    @Override
    public void onExceptionRecharge(Exception e) {
        if (e.getMessage() != null && !e.getMessage().equals(""))
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        else
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
    }

    /*********************************************************************
     * 密钥交互 交互数据标准：JSON数据
     * {
     * "status": 1,
     * "message": "...",
     * "data": {
     * "regNo": "...", //Hex编码的用户密钥
     * }
     * }
     *********************************************************************/
    @Override
    public void onResponseKey(String jsonData) {
        String message;
        JSONTokener jsonTokener;
        JSONObject jsonData_obj;
        int status;
        JSONObject jsonObject;

        // The do/while(false) lets every failure break out before mbKeyResponse is set, and
        // startRecharge reads that flag right after sendKeyRequest returns.
        do {
            if (jsonData == null) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
                break;
            }

            // 解析返回的json根数据
            try {
                jsonTokener = new JSONTokener(jsonData);
                jsonData_obj = (JSONObject) jsonTokener.nextValue();

                status = jsonData_obj.getInt("status");
                // Any status other than 1 is a refusal: the server's message is shown if
                // non-empty, otherwise a generic data-error code.
                if (status != 1) {
                    message = jsonData_obj.getString("message").trim();
                    if (message == null || message.equals(""))
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    else
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(message));
                    break;
                }

                // 解析返回的json数据
                jsonObject = jsonData_obj.getJSONObject("data");
                oldUserKey = jsonObject.getString("regNo");
                // oldUserKey keeps the hex text, and userKey gets its decoded bytes for
                // Verify102UserKey.
                userKey = ByteUtil.hexStr2Byte(oldUserKey);
            } catch (JSONException e) {
                message = e.getMessage().trim();
                if (message == null || message.equals(""))
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                else
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                break;
            }

            mbKeyResponse = true;
        } while (false);
    }

    /*********************************************************************
     * 交易交互 交互数据标准：JSON数据
     * {
     * "status": 1,
     * "message": "...",
     * "data": {
     * "writeLogId": "日志ID",
     * "toWriteOrdersAutoResult": "...", //写卡指令Hex编码字符串
     * "key1": "...",
     * "key2": "...", //与key1不同时更新用户密钥
     * }
     * }
     *********************************************************************/
    @Override
    public void onResponseRecharge(String jsonData) {
        JSONTokener jsonTokener;
        JSONObject jsonData_obj;
        int status;
        String message;
        JSONObject jsonObject;
        String key1;
        String key2;

        // Same flag pattern as onResponseKey: mbRechargeResponse becomes true only if every field
        // below parses, and startRecharge skips the card write otherwise.
        do {
            if (jsonData == null) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
                break;
            }

            // 解析返回的json根数据
            try {
                jsonTokener = new JSONTokener(jsonData);
                jsonData_obj = (JSONObject) jsonTokener.nextValue();

                status = jsonData_obj.getInt("status");
                if (status != 1) {
                    message = jsonData_obj.getString("message").trim();
                    if (message == null || message.equals(""))
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    else
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(message));
                    break;
                }

                // 解析返回的json数据
                jsonObject = jsonData_obj.getJSONObject("data");
                mLogicWriteInfo = jsonObject.getString("toWriteOrdersAutoResult");
                key1 = jsonObject.getString("key1");
                key2 = jsonObject.getString("key2");

                // A new user key is taken only when key2 is non-empty and differs from key1. For
                // example, key1 "1234" with key2 "5678" sets bUpdateKey and decodes newUserKey to
                // the bytes 0x56, 0x78.
                if (!key2.equals("")) {
                    if (!key2.isEmpty() && !key1.equals(key2)) {
                        bUpdateKey = true;
                        newUserKey = ByteUtil.hexStr2Byte(jsonObject.getString("key2"));
                    }
                }

                // Character ranges 172–184 and 312–320 are write-image bytes 86–91 and 156–159, so
                // the write string needs at least 320 hex characters for these slices.
                getEz1Key(mLogicWriteInfo.substring(86 * 2, 92 * 2)); // 一区密钥
                getEz2Key(mLogicWriteInfo.substring(156 * 2, 160 * 2)); // 二区密钥
                mWriteLogId = jsonObject.getString("writeLogId");
            } catch (JSONException e) {
                message = e.getMessage().trim();
                if (message == null || message.equals(""))
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                else
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                break;
            }

            mbRechargeResponse = true;
        } while (false);
    }

    /** 启动充值 */
    @Override
    public boolean startRecharge() {

        // 卡类型不匹配
        if (!mOpCard.CheckCard102()) {
            // Each check below posts its own error and returns false, so nothing is sent to the
            // server for a card of the wrong type or a locked card.
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        // 检测卡是否被锁
        if (!this.IsCardAvailable())
            return false;

        // 读取公共区数据作为密钥请求数据
        if (!getUserKey())
            return false;

        // 发送秘钥请求数据
        sendKeyRequest(getKeyPackage(), this);
        // sendKeyRequest is expected to have run onResponseKey by the time it returns; a failed or
        // missing key response stops the recharge before any verification.
        if (mbKeyResponse == false)
            return false;

        // 读取卡数据+存储+数据+附加
        if (!ReadCardData())
            return false;

        // 发送充值请求
        sendRechargeRequest(getRechargePackage());

        // 写卡数据+存储+数据+附加
        boolean bResult = false;
        // The card is written only after a parsed recharge response. The notify request is sent in
        // every case that reaches here, carrying false when the response or any write step failed.
        if (mbRechargeResponse)
            bResult = WriteCardData();

        // 发送充值结果
        sendNotifyRequest(getNotifyPackage(bResult));
        return bResult;
    }
}
