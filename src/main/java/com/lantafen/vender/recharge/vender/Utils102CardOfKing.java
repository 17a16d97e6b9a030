/*
 * Drives one recharge of a 102 card whose user key is derived from the card's own bytes.
 * startRecharge checks the card type and lock nibble, then getUserKey fills userKey. ReadCardData
 * verifies that key, reads zones 1 and 2 into the hex string mLogicReadInfo, and the recharge
 * request is sent. onResponseRecharge stores the write data, optional zone keys and log id, then
 * sets mbRechargeResponse. Only then does WriteCardData erase and rewrite both zones. ez1Key and
 * ez2Key are passed to GetEzKey while reading and may be replaced by the server's reply before the
 * write presents them.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 金卡充值
 *
 */
public class Utils102CardOfKing extends BaseLogicCardRecharge {
    private static final String TAG = "KingCard";

    // 用户区秘钥
    private byte[] userKey = new byte[2];
    // 扇区保护秘钥1
    private byte[] ez1Key = new byte[6];
    // 扇区保护秘钥2
    private byte[] ez2Key = new byte[4];

    /**
     * 构造函数
     *
     * @param ndrb 属性对象
     */
    public Utils102CardOfKing(UtilsBeanRecharge ndrb) {
        super(ndrb);
    }

    /**
     * 该卡是否已经充过气
     *
     */
    private boolean IsSubmit() {
        byte[] Balance = new byte[4];
        byte[] SubmitAir = new byte[4];
        int charge_res = 0;
        // Reads 4 bytes of zone 1 at offset 2 and 4 bytes at offset 10 into Balance and SubmitAir;
        // either failed read posts ECHG_102_READ_FAILED and returns false.
        if (!mOpCard.ReadDataOf102Card(1, 2, 4, Balance)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(1, 10, 4, SubmitAir)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }
        // 余气与提交气量相同时提示先上表
        String str_balance = Hex.byteArrayToString(Balance);
        String str_submitAir = Hex.byteArrayToString(SubmitAir);
        // When both strings from Hex.byteArrayToString match, Integer.valueOf reads the balance
        // text as a decimal number for the message, so "00000150" becomes 150, and false tells the
        // caller to put the card on the meter first.
        if (str_balance.trim().compareToIgnoreCase(str_submitAir.trim()) == 0) {
            charge_res = Integer.valueOf(Hex.byteArrayToString(Balance));
            String descStr = String.format("燃气卡内有余气，气量为%d,请先上表再购气", charge_res);
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(descStr));
            return false;
        }

        return true;
    }

    /**
     * 获取安全区1秘钥
     *
     * @param strKey ez1key密钥字符串
     */
    private void getEz1Key(String strKey) {
        byte[] b = null;

        // A null or empty string leaves ez1Key as it was after ReadCardData; otherwise the first 6
        // bytes of the string's default-charset encoding overwrite it.
        if (strKey == null || strKey.equals(""))
            return;

        b = strKey.getBytes();
        System.arraycopy(b, 0, ez1Key, 0, ez1Key.length);
    }

    /**
     * 获取安全区2秘钥
     *
     * @param strKey ez2key密钥字符串
     */
    private void getEz2Key(String strKey) {
        byte[] b = null;

        // Same rule as getEz1Key, but only the first 4 bytes are taken, matching the size of
        // ez2Key.
        if (strKey == null || strKey.equals(""))
            return;

        b = strKey.getBytes();
        System.arraycopy(b, 0, ez2Key, 0, ez2Key.length);
    }

    /**
     * 获取用户秘钥
     *
     */
    private boolean getUserKey() {
        byte[] data = new byte[8];
        byte by = 0;
        byte[] key = new byte[2];
        int n6 = 0;
        int n7 = 0;

        // 读CPID
        if (!mOpCard.ReadDataOf102Card(0, 14, 8, data)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 计算用户秘钥
        by = data[0];

        // Only a high nibble of 0x1 or 0x2 passes, e.g. 0x1F or 0x25; 0x30 or 0x05 posts
        // ECHG_102_NOT_KING_CARD.
        if ((by & 0xF0) != 0x10 && (by & 0xF0) != 0x20) {
            // 不是金卡
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_NOT_KING_CARD);
            return false;
        }

        n6 = UtilsCard.Byte2Int(data[6]);
        n7 = UtilsCard.Byte2Int(data[7]);

        // Each seed byte gets 4 added to its high nibble and 3 to its low part (2 and 1 for byte
        // 7). With data[6] = 0x12 and Byte2Int giving 18, n6 = ((1+4)<<4) + (2+3) = 0x55. The cast
        // to byte below keeps only the low 8 bits.
        n6 = (((data[6] >> 4) + 4) << 4) + (((n6 % 16) + 3));
        n7 = (((data[7] >> 4) + 2) << 4) + (((n7 % 16) + 1));

        key[0] = (byte) n6;
        key[1] = (byte) n7;

        // When bytes 2 and 3 equal the derived pair, the user key is byte 3 with its nibbles
        // swapped, followed by byte 2. For example, data[2] = 0x55 and data[3] = 0x4A give userKey
        // {0xA4, 0x55}.
        if (data[2] == key[0] && data[3] == key[1]) {
            // 秘钥正确
            userKey[0] = (byte) ((((data[3] & 0xf0) >> 4) & 0x0f) + (((data[3] & 0x0f) << 4) & 0xf0));
            userKey[1] = data[2];
        } else {
            // 秘钥不正确
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_NOT_KING_CARD);
            return false;
        }

        return true;
    }

    /**
     * 卡判断
     *
     */
    public boolean IsCardAvailable() {
        byte[] data = new byte[1];

        // Reads the one byte at zone 0 offset 12; a zero high nibble means locked, so 0x0F posts
        // ECHG_102_CARD_LOCKED while 0x1F passes.
        if (!mOpCard.ReadDataOf102Card(0, 12, 1, data)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 当高4位为0时表示卡锁死
        if (((data[0] & 0xF0) & 0xFF) == 0x00) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
            return false;
        }

        return true;
    }

    /**
     * 读卡
     *
     */
    public boolean ReadCardData() {
        // userKey must already hold getUserKey's result, because Verify102UserKey runs before any
        // zone read. The zone reads start at offset 1, and their 54 + 24 bytes fill the 78-byte
        // Data.
        byte[] Data0 = new byte[54];
        byte[] Data1 = new byte[24];
        byte[] Data = new byte[78];

        // 比较用户秘钥
        if (!mOpCard.Verify102UserKey(userKey.length, userKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        // 读安全区01数据
        if (!mOpCard.ReadDataOf102Card(1, 1, 54, Data0)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 读安全区02数据
        if (!mOpCard.ReadDataOf102Card(2, 1, 24, Data1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 获取安全区01秘钥
        if (!mOpCard.GetEzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 获取安全区02秘钥
        if (!mOpCard.GetEzKey(2, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // Zone 1 lands in Data[0..53] and zone 2 in Data[54..77], the layout WriteCardData expects
        // back from the server.
        System.arraycopy(Data0, 0, Data, 0, 54);
        System.arraycopy(Data1, 0, Data, 54, 24);

        // 重新赋值
        mLogicReadInfo = new String((UtilsCard.byteToHexStringWOT(Data)).getBytes());

        return true;
    }

    /**
     * 写卡
     *
     */
    public boolean WriteCardData() {
        // The reply must decode to exactly 78 bytes, the size ReadCardData sent; null or any other
        // length posts ECHG_102_WRITE_ILLEGAL before the card is touched.
        byte[] Data = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] ezdata0 = new byte[55];
        byte[] ezdata1 = new byte[24];

        if (Data == null || Data.length != 78) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        // Copying 55 bytes briefly puts Data[54], the first zone-2 byte, into ezdata0[54]; it is
        // then replaced by 0xFF, so zone 1 gets its 54 bytes plus a trailing 0xFF.
        System.arraycopy(Data, 0, ezdata0, 0, 55);

        // 第54字节置为FF
        ezdata0[54] = (byte) 0xFF;

        // Each zone runs verify key, erase 62 bytes from offset 0, then write from offset 1. Any
        // failure stops at once with that zone's code, so a zone-2 failure leaves zone 1 already
        // rewritten.
        System.arraycopy(Data, 54, ezdata1, 0, 24);

        // 写安全区数据1===============================

        // 比较安全区1秘钥
        if (!mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }

        // 擦除安全区数据
        if (!mOpCard.EarseEzData(1, 0, 62)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }

        // 写安全区数据
        if (!mOpCard.WriteDataOf102Card(1, 1, 55, ezdata0)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        // 比较安全区2秘钥
        if (!mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }

        // 擦除安全区数据
        if (!mOpCard.EarseEzData(2, 0, 62)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }

        // 写安全区数据
        if (!mOpCard.WriteDataOf102Card(2, 1, 24, ezdata1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        // Posted only after both zone writes have returned true.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    @Override
    public void onExceptionRecharge(Exception e) {
        // A non-empty exception message is shown as free text; a null or empty one falls back to
        // EC_SERVER_EXP.
        if (e.getMessage() != null && !e.getMessage().equals(""))
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        else
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
    }

    @Override
    public void onResponseRecharge(String strResult) {
        // A null reply posts EC_SERVER_DATA_NULL and does not set mbRechargeResponse, so
        // startRecharge skips the write.
        if (strResult == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            try {
                JSONTokener jtk = new JSONTokener(strResult);
                JSONObject jb = (JSONObject) jtk.nextValue();
                int re = jb.getInt("status");
                // 1表示成功
                if (re == 1) {
                    // Only status 1 stores the write data, the zone keys and writeLogId; a missing
                    // field throws JSONException before mbRechargeResponse is set.
                    JSONObject jbData = jb.getJSONObject("data");
                    mLogicWriteInfo = jbData.getString("toWriteOrdersAutoResult");
                    getEz1Key(jbData.getString("key1"));
                    getEz2Key(jbData.getString("key2"));
                    mWriteLogId = jbData.getString("writeLogId");

                    mbRechargeResponse = true;
                } else {
                    // Other statuses show the trimmed server message, or EC_SERVER_DATA_ERROR when
                    // it is empty.
                    String rans = jb.getString("message").trim();
                    if (rans == null || rans.equals(""))
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                    else
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(rans));
                }
            } catch (JSONException ex) {
                // Parse errors show their trimmed message, or EC_JSON_ERROR when it is empty.
                String rans = ex.getMessage().trim();
                if (rans == null || rans.equals(""))
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
                else
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
            }
        }
    }

    @Override
    public boolean startRecharge() {
        // Each step feeds the next: the lock check and getUserKey must pass before ReadCardData
        // can verify userKey. ReadCardData fills mLogicReadInfo before getRechargePackage is
        // built. Any failure up to here returns false without notifying the server.
        boolean bRet = false;

        // 检测是否是该类型的卡，即看是否是金卡
        if (!mOpCard.CheckCard102()) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        // 判断卡是否可用
        if (!IsCardAvailable())
            return false;

        // 获取用户秘钥
        if (!getUserKey())
            return false;

        // 读取卡上数据
        if (!ReadCardData())
            return false;

        // 发送充值信息到服务器
        sendRechargeRequest(getRechargePackage());

        // 转入写卡
        if (mbRechargeResponse) {
            // mbRechargeResponse is checked as soon as sendRechargeRequest returns, so only a
            // reply handled by then leads to a card write.
            if (WriteCardData()) {
                bRet = true;
            }
        }

        // 通知服务器充值结果
        sendNotifyRequest(getNotifyPackage(bRet));
        // By now sendNotifyRequest has reported bRet, which stays false when there was no usable
        // reply or the write failed.
        return bRet;
    }
}
