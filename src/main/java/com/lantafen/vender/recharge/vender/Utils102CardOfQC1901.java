/*
 * Runs one gas recharge on a 102-type memory card: startRecharge checks the card type and lock
 * state, then builds key-request text from card bytes. It reads all three zones into a hex string,
 * sends a recharge request, and writes the returned hex data back zone by zone, then sends a
 * notify request carrying the write outcome. Server replies come back through onResponseKey and
 * onResponseRecharge, which set shared fields (userKey, bGetKeyOK, mLogicWriteInfo, isNeedCPW,
 * newUserKey, mbRechargeResponse). startRecharge reads these right after each send call returns,
 * so it relies on the callback having already run by then. The write path depends on
 * Entrance.mCurFactory: FTY_ZHEXING uses WriteCardDataZX and any other factory uses WriteCardData.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.utils.Entrance;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils102CardOfQC1901 extends BaseLogicCardRecharge implements
        IListenerKey {

    private static final String TAG = "QC1901Card";
    /**
     * Set by onResponseRecharge: true only when the server's "key2" is non-empty, which makes both
     * write paths finish by replacing the card's user key with newUserKey.
     */
    private boolean isNeedCPW = false;
    /**
     * Hex text of the server's "key2" field; an empty string means the user key is left unchanged.
     */
    private String m_TwoAreaKey = "";
    // 控制字{0x00,0x01}
    private final byte[] presetBytes = { 0x00, 0x01 };
    /**
     * Replaced in onResponseKey with the bytes parsed from the first four characters of "pwd";
     * ReadCardData and WriteCardDataZX verify the card against it.
     */
    private byte[] userKey = new byte[2];
    private byte[] newUserKey = new byte[2];
    /**
     * Filled from the card by GetEzKey in ReadCardData, then used to verify zone 1 before it is
     * erased, so ReadCardData must run before either write method.
     */
    private byte[] ez1Key = new byte[6];
    /**
     * Filled from the card in ReadCardData and used to verify zone 2 before it is erased.
     */
    private byte[] ez2Key = new byte[4];
    /**
     * Hex text of the 20-byte buffer assembled in getUserKeyHttp, passed to getQcKeyPackage for
     * the key request.
     */
    private String qcKeyInfo = "";
    /**
     * Set true only in onResponseKey for result 0 or 1; startRecharge stops if it is still false
     * after the key request.
     */
    private boolean bGetKeyOK = false;

    /**
     * Returns the 4 bytes at public-zone offset 6 as hex text, or an empty string after posting a
     * read error.
     */
    private String GetCardNo() {

        byte[] btCardNo = new byte[4];
        if (!mOpCard.ReadDataOf102Card(0, 6, 4, btCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return "";
        }

        return new String(UtilsCard.byteToHexStringWOT(btCardNo).getBytes());
    }

    /**
     * Reads 2 bytes at zone 1 offset 1 and accepts only "8aff"; "8af4" reports that gas is still
     * on the card and must be loaded into the meter first, and any other value sends the user to
     * the service hall. The trim and case-insensitive compare let either hex letter case match.
     */
    private boolean IsSubmit() {
        byte[] btLastFlag = new byte[2];
        if (!mOpCard.ReadDataOf102Card(1, 1, 2, btLastFlag)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        String strResult = new String(
                UtilsCard.byteToHexStringWOT(btLastFlag).getBytes());
        if (strResult.trim().compareToIgnoreCase("8aff") == 0) {
            return true;
        } else if (strResult.trim().compareToIgnoreCase("8af4") == 0) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode
                    .setUNDDesc("燃气卡内有余气,请先上表再购气"));
            return false;
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode
                    .setUNDDesc("燃气卡有问题，请到移步营业厅处理"));
            return false;
        }
    }

    /**
     * Unpacks mLogicWriteInfo, which must hold at least 160 bytes, or arraycopy throws. Source
     * bytes 2-9 go to public offset 2, bytes 16-17 go to public offset 16, bytes 22-91 go to zone
     * 1 and bytes 92-159 go to zone 2. This matches the 160-byte layout ReadCardData produces, and
     * source bytes 0-1, 10-15 and 18-21 are not written back.
     */
    private boolean WriteCardDataZX() {
        byte btZone[];

        byte[] btWriteBytes = UtilsCard
                .hexString2HexBytes(mLogicWriteInfo.trim());
        if (btWriteBytes == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        btZone = new byte[8];
        System.arraycopy(btWriteBytes, 2, btZone, 0, 8);
        byte[] btZone1 = new byte[2];
        System.arraycopy(btWriteBytes, 16, btZone1, 0, 2);
        byte[] btZone2 = new byte[70];
        System.arraycopy(btWriteBytes, 22, btZone2, 0, 70);
        byte[] btZone3 = new byte[68];
        System.arraycopy(btWriteBytes, 92, btZone3, 0, 68);

        // 写公共区
        if (!mOpCard.WriteDataOf102Card(0, 2, 8, btZone)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

        // Only the 2 bytes at public offset 16 are erased before they are written.
        if (!mOpCard.EarseEzData(0, 16, 2)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf102Card(0, 16, 2, btZone1)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

        // Both zones are verified and erased first, and written only after the user key is checked
        // again.
        if (!mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.EarseEzData(1, 0, 70)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }

        if (!mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.EarseEzData(2, 0, 68)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }

        // The user key is re-verified after the zone erases and before any zone write.
        if (!mOpCard.Verify102UserKey(userKey.length, userKey)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        // 写一区
        if (!mOpCard.WriteDataOf102Card(1, 0, 70, btZone2)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        // 写二区
        if (!mOpCard.WriteDataOf102Card(2, 0, 68, btZone3)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        // The key change comes after both zones are written, so a failed data write returns
        // earlier and leaves the old user key on the card.
        if (isNeedCPW) {

            if (!mOpCard.Update102UserKey(newUserKey.length, newUserKey)) {
                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
                return false;
            }
        }

        // Success is posted here, before startRecharge sends the notify request.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

        return true;
    }

    /* 检查卡是否锁卡 */
    public boolean IsCardAvailable() {
        byte[] btLock = new byte[1];
        if (!mOpCard.ReadDataOf102Card(0, 12, 1, btLock)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }
        // The card counts as locked when the high nibble of the byte at public offset 12 is zero.
        // For 0xA5 the mask gives 0xA0, so the card is available; for 0x0F it gives 0x00, so the
        // card is locked. The outer & 0xFF drops the sign bits the byte promotion adds.
        if (((btLock[0] & (byte) 0xF0) & 0xFF) == 0x00) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
            return false;
        }

        return true;
    }

    /**
     * Needs userKey from onResponseKey, because the user-key verify comes first. It reads 22
     * public bytes, 70 bytes of zone 1 and 68 bytes of zone 2, plus both zone keys, and stores the
     * 160 bytes as hex text in mLogicReadInfo.
     */
    public boolean ReadCardData() {
        byte[] btZone = new byte[22];
        byte[] btZone1 = new byte[70];
        byte[] btZone2 = new byte[68];
        byte[] btAllData = new byte[160];

        if (!mOpCard.Verify102UserKey(userKey.length, userKey)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0, 0, 22, btZone)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(1, 0, 70, btZone1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(2, 0, 68, btZone2)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.GetEzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.GetEzKey(2, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // The pieces land at offsets 0, 22 and 92 (22 + 70 = 92, 92 + 68 = 160), the same offsets
        // the write methods copy from.
        System.arraycopy(btZone, 0, btAllData, 0, 22);
        System.arraycopy(btZone1, 0, btAllData, 22, 70);
        System.arraycopy(btZone2, 0, btAllData, 92, 68);

        mLogicReadInfo = new String(
                UtilsCard.byteToHexStringWOT(btAllData).getBytes());

        return true;
    }

    /* 普通卡写卡数据 */
    public boolean WriteCardData() {
        byte btZone[];

        byte[] btWriteBytes = UtilsCard
                .hexString2HexBytes(mLogicWriteInfo.trim());
        if (btWriteBytes == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        btZone = new byte[8];
        System.arraycopy(btWriteBytes, 2, btZone, 0, 8);
        byte[] btZone1 = new byte[2];
        System.arraycopy(btWriteBytes, 16, btZone1, 0, 2);
        byte[] btZone2 = new byte[70];
        System.arraycopy(btWriteBytes, 22, btZone2, 0, 70);
        byte[] btZone3 = new byte[68];
        System.arraycopy(btWriteBytes, 92, btZone3, 0, 68);

        // 公共区

        if (!mOpCard.EarseEzData(0, 2, 8)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
            return false;
        }
        if (!mOpCard.WriteDataOf102Card(0, 2, 8, btZone)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

        if (!mOpCard.EarseEzData(0, 16, 2)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf102Card(0, 16, 2, btZone1)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }
        // 一区
        if (!mOpCard.Verify102EzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.EarseEzData(1, 0, 70)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf102Card(1, 0, 70, btZone2)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        // 二区
        if (!mOpCard.Verify102EzKey(2, ez2Key.length, ez2Key)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return false;
        }

        if (!mOpCard.EarseEzData(2, 0, 68)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return false;
        }

        if (!mOpCard.WriteDataOf102Card(2, 0, 68, btZone3)) {
            EnumECode.postMessageToWnd(mhWnd,
                    EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return false;
        }

        // The user key is replaced only after all data is on the card, as in WriteCardDataZX.
        if (isNeedCPW) {
            if (!mOpCard.Update102UserKey(newUserKey.length, newUserKey)) {
                EnumECode.postMessageToWnd(mhWnd,
                        EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
                return false;
            }
        }

        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    /**
     * Reads 8 bytes at public offset 2 and 8 bytes at public offset 14, and joins them with four
     * 0xFF bytes between them (8 + 4 + 8 = 20 bytes) into qcKeyInfo. It makes no network call
     * itself.
     */
    public boolean getUserKeyHttp() {
        byte[] btCardNo = new byte[8];
        byte exp[] = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        byte[] btCardNoX = new byte[8];

        if (!mOpCard.ReadDataOf102Card(0, 2, 8, btCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        if (!mOpCard.ReadDataOf102Card(0, 14, 8, btCardNoX)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        byte[] btBuffer = new byte[20];
        System.arraycopy(btCardNo, 0, btBuffer, 0, 8);
        System.arraycopy(exp, 0, btBuffer, 8, 4);
        System.arraycopy(btCardNoX, 0, btBuffer, 12, 8);
        qcKeyInfo = UtilsCard.byteToHexStringWOT(btBuffer);

        return true;
    }

    /* 启动充值进程 */
    @Override
    public boolean startRecharge() {
        boolean bSubmittal = false;

        if (!mOpCard.CheckCard102()) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        if (!IsCardAvailable()) {
            return false;
        }

        if (!getUserKeyHttp()) {
            return false;
        }

        // Passes this object as the listener, so the reply arrives through onResponseKey or
        // onExceptionKey.
        sendKeyRequest_QC(getQcKeyPackage(qcKeyInfo), this);

        if (!bGetKeyOK) {
            return false;
        }

        if (!ReadCardData()) {
            return false;
        }

        sendRechargeRequest(getRechargePackage());

        // mbRechargeResponse is set only by a successful onResponseRecharge, so a rejected or
        // unparsable reply skips the card write.
        if (mbRechargeResponse) {
            if (Entrance.mCurFactory == EnumFactory.FTY_ZHEXING)
                bSubmittal = WriteCardDataZX();
            else
                bSubmittal = WriteCardData();
        }

        // 发送数据请求包
        sendNotifyRequest(getNotifyPackage(bSubmittal));

        return bSubmittal;
    }

    public Utils102CardOfQC1901(UtilsBeanRecharge mBeanRecharge) {
        super(mBeanRecharge);
    }

    /**
     * Shows the exception message in the window as an undefined-description error; the recharge
     * callback below does the same.
     */
    @Override
    public void onExceptionKey(Exception e) {
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
    }

    @Override
    public void onExceptionRecharge(Exception e) {
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
    }

    /**
     * Result codes 1 and 0 are handled the same way: the first four characters of "pwd" become
     * userKey and the flag is set. Any other code posts a key-fetch failure and leaves bGetKeyOK
     * unchanged.
     */
    @Override
    public void onResponseKey(String response) {
        // 数据返回之后
        if (response == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            try {
                JSONTokener jsonTK = new JSONTokener(response);
                JSONObject json = (JSONObject) jsonTK.nextValue();
                int iResult = json.getInt("result");
                switch (iResult) {
                case 1:
                    String kcomUserKey = json.getString("pwd").substring(0, 4);
                    userKey = ByteUtil.hexStr2Byte(kcomUserKey);
                    bGetKeyOK = true;
                    break;
                case 0:
                    String kcomUserKey1 = json.getString("pwd").substring(0, 4);
                    userKey = ByteUtil.hexStr2Byte(kcomUserKey1);
                    bGetKeyOK = true;
                    break;
                default:
                    EnumECode.postMessageToWnd(mhWnd,
                            EnumECode.ECHG_102_USERKEY_GET_FAILED);
                    break;
                }
            } catch (JSONException ex) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode
                        .setUNDDesc(ex.getMessage()));
            }
        }
    }

    /**
     * Any status other than 1 shows the server's "message" text. On success, the fields from
     * "data" are stored and mbRechargeResponse is set last. A missing field therefore throws
     * JSONException before the flag is set, and no card write follows.
     */
    @Override
    public void onResponseRecharge(String response) {
        // 接收到数据包
        if (response == null) {
            // 没有返回数据
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            // 解析数据，存入待写数据至mLogicWriteInfo
            try {
                JSONTokener jsonTK = new JSONTokener(response);
                JSONObject json = (JSONObject) jsonTK.nextValue();
                int iStatus = json.getInt("status");
                if (iStatus != 1) {
                    // 充值数据获取失败
                    EnumECode.postMessageToWnd(mhWnd, EnumECode
                            .setUNDDesc(json.getString("message")));
                } else {
                    JSONObject json_tmp = json.getJSONObject("data");

                    // The hex write data that WriteCardData and WriteCardDataZX slice into the
                    // public zone, zone 1 and zone 2.
                    mLogicWriteInfo = json_tmp
                            .getString("toWriteOrdersAutoResult");

                    m_TwoAreaKey = json_tmp.getString("key2");

                    // An empty "key2" turns off the key change; otherwise it is parsed into
                    // newUserKey for the final Update102UserKey call.
                    if (m_TwoAreaKey.equals("")) {
                        isNeedCPW = false;
                    } else {
                        isNeedCPW = true;
                        newUserKey = ByteUtil.hexStr2Byte(m_TwoAreaKey);
                    }

                    mWriteLogId = json_tmp.getString("writeLogId");

                    // 服务器放回成功标志
                    mbRechargeResponse = true;
                }

            } catch (JSONException ex) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode
                        .setUNDDesc(ex.getMessage()));
            }
        }
    }

}
