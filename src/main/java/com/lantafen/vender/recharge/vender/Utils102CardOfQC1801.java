/*
 * Drives one recharge of a 102 card whose user key comes from a key server. startRecharge checks
 * type and lock, builds qcKeyInfo from zone-0 bytes and sends it with this object as IListenerKey.
 * onResponseKey fills userKey, newUserKey and isNeedCPW and sets bGetKeyOK. ReadCardData then
 * verifies userKey and sends 50 bytes as mLogicReadInfo, and onResponseRecharge stores the write
 * data. WriteCardData rewrites zones 0 and 1, replacing the user key last when isNeedCPW is set.
 * getUserKey fills the same key fields through ReadPassWord.ReadPassWord instead.
 */
package com.lantafen.vender.recharge.vender;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.recharge.base.BaseLogicCardRecharge;
import com.evdebex.pwd.ReadPassWord;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils102CardOfQC1801 extends BaseLogicCardRecharge implements IListenerKey {
    private static final String TAG = "QC1801Card";

    // 是否需要更改用户秘钥
    private boolean isNeedCPW = false;
    // 用户区秘钥
    private byte[] userKey = new byte[2];
    // 用户区新秘钥
    private byte[] newUserKey = new byte[2];
    // 扇区保护秘钥1
    private byte[] ez1Key = new byte[6];
    // 获取卡密钥时发送的服务器内容
    private String qcKeyInfo = "";
    // 是否获取到密钥,由返回处理。
    private boolean bGetKeyOK = false;

    /**
     * 构造函数
     *
     * @param ndrb 充值对象，存储底层设备交互及网络交互所需参数
     */
    public Utils102CardOfQC1801(UtilsBeanRecharge ndrb) {
        super(ndrb);
    }

    /**
     * 获取卡号
     *
     * @return 卡号。
     */
    private String GetCardNo() {
        // Reads 4 bytes of zone 0 from offset 17; a failed read posts ECHG_102_READ_FAILED and
        // returns an empty string rather than null.
        byte[] data = new byte[4];
        // 读卡号
        if (!mOpCard.ReadDataOf102Card(0, 17, 4, data)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return "";
        }
        // 字节转字符串返回
        return new String((UtilsCard.byteToHexStringWOT(data)).getBytes());
    }

    /**
     * 判断是否提交气量
     *
     * @return 返回是否提交气量。
     */
    private boolean IsSubmit() {
        byte[] SubmitAir = new byte[2];
        int charge_res = 0;
        int submit_res = 0;

        // Reads the 2-byte amount at zone 1 offset 5 and parses its text base 16, so bytes 01 2C
        // give "012C" and 300. Zero returns true; any other value is shown in the message and
        // returns false.
        if (!mOpCard.ReadDataOf102Card(1, 5, 2, SubmitAir)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        String str_balance = new String((UtilsCard.byteToHexStringWOT(SubmitAir)).getBytes());    //字节数组转字符串
        submit_res = Integer.parseInt(str_balance, 16);
        if (submit_res == 0)  //当提交气量字节数组为0时，表明已上表
            return true;
        else
            charge_res = submit_res;
        String descStr = String.format("燃气卡内有余气，气量为%d,请先上表再购气", charge_res);
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(descStr));
        return false;
    }

    /**
     * 判断卡是用是否可用
     *
     * @return 卡是否可用
     */
    public boolean IsCardAvailable() {
        byte[] data = new byte[1];

        // Same lock test as the other 102 card: the byte at zone 0 offset 12 must have a non-zero
        // high nibble, e.g. 0x0F fails and 0x1F passes.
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
     * 读卡数据
     *
     * @return 读卡是否成功
     */
    public boolean ReadCardData() {
        // Verify102UserKey needs userKey already set by onResponseKey or getUserKey. The sizes add
        // up as 16 + 34 = 50: Data holds zone-0 bytes 2–9 and 14–21 from Data0, then all 34 zone-1
        // bytes from offset 0.
        byte[] Data0 = new byte[22];
        byte[] Data1 = new byte[34];
        byte[] Data = new byte[50];
        byte[] ReadInfo_1 = new byte[16];

        // 比较用户秘钥
        if (!mOpCard.Verify102UserKey(2, userKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return false;
        }

        // 读安全区0数据
        if (!mOpCard.ReadDataOf102Card(0, 0, 22, Data0)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 构造读取信息
        System.arraycopy(Data0, 2, ReadInfo_1, 0, 8);
        System.arraycopy(Data0, 14, ReadInfo_1, 8, 8);

        // 读安全区1数据
        if (!mOpCard.ReadDataOf102Card(1, 0, 34, Data1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // 获取安全区01秘钥
        if (!mOpCard.GetEzKey(1, ez1Key.length, ez1Key)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        // ez1Key is assigned nowhere else in this class, so the buffer passed to GetEzKey above is
        // what WriteCardData presents for zone 1.
        System.arraycopy(ReadInfo_1, 0, Data, 0, 16);
        System.arraycopy(Data1, 0, Data, 0 + 16, 34);

        // 重新赋值读到的数据
        mLogicReadInfo = new String((UtilsCard.byteToHexStringWOT(Data)).getBytes());

        return true;
    }

    /**
     * 写卡数据
     *
     * @return 写卡是否成功
     */
    public boolean WriteCardData() {
        // Only a null decode is rejected here. Data[0..7] returns to zone 0 at offset 2,
        // Data[8..15] (the copy of zone-0 bytes 14–21) is not written back, and Data[16..49]
        // becomes zone 1 from offset 0. Zone 0 gets no zone-key verify in this method; only
        // ReadCardData's user-key check precedes it.
        byte[] Data = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        byte[] ezData1 = new byte[34];
        byte[] ezData0 = new byte[8];

        if (Data == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return false;
        }

        // 提取安全区0的数据
        System.arraycopy(Data, 0, ezData0, 0, 8);
        // 提取安全区1数据
        System.arraycopy(Data, 16, ezData1, 0, 34);

        // 写安全区0数据===================================
        // 擦除安全区数据
        if (!mOpCard.EarseEzData(0, 2, 8)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_ERASE_FAILED);
            return false;
        }

        // 写安全区数据
        if (!mOpCard.WriteDataOf102Card(0, 2, 8, ezData0)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_PUBLIC_WRITE_FAILED);
            return false;
        }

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
        if (!mOpCard.WriteDataOf102Card(1, 0, 34, ezData1)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return false;
        }

        // The user key changes last and only when isNeedCPW is set, so an earlier failed write
        // returns before any key change. A failure here posts ECHG_102_USERKEY_CHANGE_FAILED with
        // both zones already rewritten.
        if (isNeedCPW) {
            // 更改用户区秘钥
            if (!mOpCard.Update102UserKey(newUserKey.length, newUserKey)) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_CHANGE_FAILED);
                return false;
            }
        }
        // Reached only after every zone write and the optional key change have succeeded.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
        return true;
    }

    /**
     * 获取用户密钥
     *
     * @return 是否获取用户密钥
     */
    public boolean getUserKey() {
        // Builds a 20-byte input from 8 zone-0 bytes at offset 2, four 0xFF bytes and 8 bytes from
        // offset 14. Its byteToHexStringWOT string goes to ReadPassWord.ReadPassWord, which fills
        // bytePostkey.
        int iret = 0;
        byte[] pnt8byteCardNo = new byte[8];
        byte[] pnt8byteCardKey = {-1, -1, -1, -1};
        byte[] pnt8byteKey = new byte[8];
        byte[] pnt20byteKeyInPos = new byte[20];

        byte[] bytePostkey = new byte[6];

        if (!mOpCard.ReadDataOf102Card(0, 2, 8, pnt8byteCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }
        if (!mOpCard.ReadDataOf102Card(0, 14, 8, pnt8byteKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        System.arraycopy(pnt8byteCardNo, 0, pnt20byteKeyInPos, 0, 8);
        System.arraycopy(pnt8byteCardKey, 0, pnt20byteKeyInPos, 8, 4);
        System.arraycopy(pnt8byteKey, 0, pnt20byteKeyInPos, 12, 8);

        iret = ReadPassWord.ReadPassWord(UtilsCard.byteToHexStringWOT(pnt20byteKeyInPos), bytePostkey);
        // Return 0 keeps the current key; return 1 also takes bytePostkey[3..4] as newUserKey and
        // sets isNeedCPW. In both cases bytePostkey[0..1] become userKey, and any other return
        // posts ECHG_102_USERKEY_GET_FAILED with the key fields untouched.
        if (iret == 0 || iret == 1) {
            if (iret == 1) {
                isNeedCPW = true;
                newUserKey[0] = bytePostkey[3];
                newUserKey[1] = bytePostkey[4];
            } else if (iret == 0) {
                isNeedCPW = false;
            }

            userKey[0] = bytePostkey[0];
            userKey[1] = bytePostkey[1];
            return true;
        }

        EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_GET_FAILED);
        return false;
    }

    public boolean getUserKeyHttp() {
        // Reads the same zone-0 fields into the same 20-byte layout as getUserKey, but only stores
        // its string in qcKeyInfo for the key request.
        byte[] pnt8byteCardNo = new byte[8];
        byte[] pnt8byteCardKey = {-1, -1, -1, -1};
        byte[] pnt8byteKey = new byte[8];
        byte[] pnt20byteKeyInPos = new byte[20];

        if (!mOpCard.ReadDataOf102Card(0, 2, 8, pnt8byteCardNo)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }
        if (!mOpCard.ReadDataOf102Card(0, 14, 8, pnt8byteKey)) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return false;
        }

        System.arraycopy(pnt8byteCardNo, 0, pnt20byteKeyInPos, 0, 8);
        System.arraycopy(pnt8byteCardKey, 0, pnt20byteKeyInPos, 8, 4);
        System.arraycopy(pnt8byteKey, 0, pnt20byteKeyInPos, 12, 8);

        qcKeyInfo = UtilsCard.byteToHexStringWOT(pnt20byteKeyInPos);
        return true;
    }

    @Override
    public void onExceptionKey(Exception e) {
        // Shows the message as free text with no fallback; bGetKeyOK is not set, so startRecharge
        // stops after the key step.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
    }

    @Override
    public void onResponseKey(String strResult) {
        if (strResult == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            try {
                JSONTokener jtk = new JSONTokener(strResult);
                JSONObject jb = (JSONObject) jtk.nextValue();
                // Results 0 and 1 both take the first 4 hex characters of pwd as userKey. Result 1
                // also takes characters 6–9 as newUserKey, skipping 4–5, the same byte positions
                // getUserKey uses. For pwd "A1B2C3D4E5" that gives "A1B2" and "D4E5".
                int result = jb.getInt("result");
                switch (result) {
                    case 0:
                        isNeedCPW = false;
                        userKey = ByteUtil.hexStr2Byte(jb.getString("pwd").substring(0, 4));
                        bGetKeyOK = true;
                        break;
                    case 1:
                        isNeedCPW = true;
                        userKey = ByteUtil.hexStr2Byte(jb.getString("pwd").substring(0, 4));
                        newUserKey = ByteUtil.hexStr2Byte(jb.getString("pwd").substring(6, 10));
                        bGetKeyOK = true;
                        break;
                    // Any other result posts ECHG_102_USERKEY_GET_FAILED without setting
                    // bGetKeyOK.
                    default:
                        EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_GET_FAILED);
                        break;
                }
            } catch (JSONException ex) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
            }
        }
    }

    @Override
    public void onExceptionRecharge(Exception e) {
        EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
    }

    @Override
    public void onResponseRecharge(String strResult) {
        if (strResult == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
        } else {
            try {
                JSONTokener jtk = new JSONTokener(strResult);
                JSONObject jb = (JSONObject) jtk.nextValue();
                int re = jb.getInt("status");
                // 1表示成功
                if (re == 1) {
                    // Status 1 stores only the write data and writeLogId; the reply carries no
                    // zone key, so ez1Key stays as passed to GetEzKey.
                    JSONObject jbData = jb.getJSONObject("data");
                    mLogicWriteInfo = jbData.getString("toWriteOrdersAutoResult");
                    mWriteLogId = jbData.getString("writeLogId");
                    mbRechargeResponse = true;
                } else {
                    // Other statuses show the server message as given, with no trimming or
                    // fallback code.
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(jb.getString("message")));
                }
            } catch (JSONException ex) {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(ex.getMessage()));
            }
        }
    }

    @Override
    public boolean startRecharge() {
        // getUserKeyHttp must fill qcKeyInfo before the key request, and onResponseKey must set
        // userKey before ReadCardData verifies it.
        boolean bRet = false;
        // 检测是否是该类型的卡
        if (!mOpCard.CheckCard102()) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
            return false;
        }

        // 判断卡是否可用
        if (!IsCardAvailable())
            return false;

        // 读取获取秘钥所需的卡信息
        if (!getUserKeyHttp())
            return false;

        // 获取服务密钥
        sendKeyRequest_QC(getQcKeyPackage(qcKeyInfo), this);

        // bGetKeyOK is read right after sendKeyRequest_QC returns, so only a key reply already
        // handled by onResponseKey lets the recharge continue. Returning here skips the server
        // notification.
        if (!bGetKeyOK)
            return false;

        // 读取卡上数据
        if (!ReadCardData())
            return false;

        // 发送充值信息到服务器
        sendRechargeRequest(getRechargePackage());

        // 转入写卡
        if (mbRechargeResponse) {
            // As with the key step, only a recharge reply handled before this check leads to
            // WriteCardData.
            if (WriteCardData()) {
                bRet = true;
            }
        }

        // 通知服务器充值结果
        sendNotifyRequest(getNotifyPackage(bRet));

        // sendNotifyRequest has already reported bRet, which is false when the write was skipped
        // or failed.
        return bRet;
    }
}
