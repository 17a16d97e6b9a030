/*
 * Runs one recharge of a 102 memory card against a server. startRecharge checks the card type and
 * its lock state, then reads a 22-byte key package and sends a key request. onResponseKey supplies
 * the user key, which ReadCardData presents before it reads the key package and both 64-byte zones
 * into one hex string. onResponseRecharge stores the bytes to write and the zone keys, and
 * WriteCardData verifies, erases and rewrites each zone in turn. These steps hand results to each
 * other through instance fields and flags, so they depend on running in this order.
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

public class Utils102CardOfJingYi extends BaseLogicCardRecharge implements IListenerKey
{
    private final static String TAG = "JINGYI";

    /**
     * 用户密钥
     */
    private byte[] userKey = new byte[2];

    /**
     * 第一分区密钥
     */
    private byte[] ez1Key = new byte[6];
    /**
     * 第二分区密钥
     */
    private byte[] ez2Key = new byte[4];

    public Utils102CardOfJingYi(UtilsBeanRecharge mData)
    {
        super(mData);
    }

    /**
     * Reads 4 bytes at zone 1 offset 2 and 4 bytes at offset 10, then compares their string forms,
     * ignoring case and surrounding spaces. If they match, it reports the first value as gas left
     * on the card and returns false; otherwise it returns true. A failed read also returns false,
     * after posting ECHG_102_READ_FAILED.
     */
    private boolean IsSubmit()
    {
        boolean bRelst = false;
        byte[] bFlux = new byte[4];
        byte[] bBaowei = new byte[4];

        bRelst = mOpCard.ReadDataOf102Card(1, 2, 4, bFlux);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        bRelst = mOpCard.ReadDataOf102Card(1, 10, 4, bBaowei);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        String strFlux = Hex.byteArrayToString(bFlux);
        String strBaowei = Hex.byteArrayToString(bBaowei);

        if (0 == strFlux.trim().compareToIgnoreCase(strBaowei.trim()))
        {
            bRelst = false;

            // Integer.valueOf reads the string as a decimal number and throws
            // NumberFormatException if it holds any other character.
            int remainder = Integer.valueOf(strFlux).intValue();
            String strDesc = String.format("燃气卡内有余气，气量为%d,请先上表再购气", remainder);
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(strDesc));
            return bRelst;
        }
        else
        {
            bRelst = true;
        }
        return bRelst;
    }

    /**
     * Fills ez1Key from the raw bytes of the string's characters, with no hex decoding. For
     * example, "123456" gives 0x31 to 0x36. A null or empty string leaves the key that
     * ReadCardData got from GetEzKey in place. A string shorter than 6 bytes makes
     * System.arraycopy throw.
     */
    private void getEz1Key(String strKey)
    {
        if (null == strKey || strKey.equals(""))
        {
            return;
        }

        byte[] Ez1key = strKey.getBytes();
        System.arraycopy(Ez1key, 0, ez1Key, 0, ez1Key.length);
    }

    /**
     * Same as getEz1Key, but only the first 4 bytes are copied into ez2Key.
     */
    private void getEz2Key(String strKey)
    {
        if (null == strKey || strKey.equals(""))
        {
            return;
        }

        byte[] Ez2key = strKey.getBytes();
        System.arraycopy(Ez2key, 0, ez2Key, 0, ez2Key.length);
    }

    private boolean getUserKey()
    {
        boolean bRelst = false;
        byte[] inKeyPackage = new byte[22];

        bRelst = mOpCard.ReadDataOf102Card(0, 0, 22, inKeyPackage);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        String inKeyPackage_string = UtilsCard.byteToHexStringWOT(inKeyPackage);
        mLogicKeyInfo = new String(inKeyPackage_string.getBytes());

        mLogicKeyInfo = mLogicKeyInfo + "@JYMY";

        return true;
    }

    /**
     * Reads the single status byte at zone 0 offset 12 and treats a zero high nibble as a locked
     * card.
     */
    public boolean IsCardAvailable()
    {
        boolean bRelst = false;
        byte[] bCardState = new byte[1];

        bRelst = mOpCard.ReadDataOf102Card(0, 12, 1, bCardState);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        int lCardStats = (int) bCardState[0];
        // Masking with 0xf0 strips the sign extension from the byte cast. For example, 0xA0 (-96)
        // gives 0xA0 >> 4 = 10, which counts as available, while 0x0F gives 0, which counts as
        // locked.
        if ((((lCardStats & 0xf0) & 0xff) >> 4) == 0)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_CARD_LOCKED);
            bRelst = false;
            return bRelst;
        }
        else
        {
            bRelst = true;
        }
        return bRelst;
    }

    /**
     * Must run after onResponseKey has replaced userKey. Otherwise the 2-byte default is
     * presented, and a failed verify stops the method before any read.
     */
    public boolean ReadCardData()
    {
        boolean bRelst = false;
        byte[] inKeyPackage = new byte[22];
        byte[] inZoneOne = new byte[64];
        byte[] inZoneTwo = new byte[64];
        byte[] tempByte = new byte[150];


        // The length passed is whatever hexStr2Byte returned for regNo, not a fixed 2.
        int len = userKey.length;
        bRelst = mOpCard.Verify102UserKey(len, userKey);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_USERKEY_VERIFY_FAILED);
            return bRelst;
        }

        bRelst = mOpCard.ReadDataOf102Card(0, 0, 22, inKeyPackage);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        bRelst = mOpCard.ReadDataOf102Card(1, 0, 64, inZoneOne);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        bRelst = mOpCard.ReadDataOf102Card(2, 0, 64, inZoneTwo);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        // GetEzKey fills ez1Key and ez2Key from the card. onResponseRecharge may later overwrite
        // them with key1 and key2 before WriteCardData verifies with them.
        len = ez1Key.length;
        bRelst = mOpCard.GetEzKey(1, len, ez1Key);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        len = ez2Key.length;
        bRelst = mOpCard.GetEzKey(2, len, ez2Key);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_READ_FAILED);
            return bRelst;
        }

        // The layout is the key package at bytes 0–21, zone 1 at 22–85 and zone 2 at 86–149.
        // WriteCardData splits its input at the same offsets.
        System.arraycopy(inKeyPackage, 0, tempByte, 0, 22);
        System.arraycopy(inZoneOne, 0, tempByte, 22, 64);
        System.arraycopy(inZoneTwo, 0, tempByte, 86, 64);
        String tempByte_string = UtilsCard.byteToHexStringWOT(tempByte);

        mLogicReadInfo = new String(tempByte_string.getBytes());

        mLogicReadInfo = mLogicReadInfo + "@JYMY";

        return true;
    }

    /**
     * Decodes mLogicWriteInfo, which onResponseRecharge set, and rejects anything shorter than 150
     * bytes. Bytes past 150 are ignored. The first 22 bytes are copied into inKeyPackage, but only
     * the two zones are written.
     */
    public boolean WriteCardData()
    {
        boolean bRelst = false;

        byte[] writeData = UtilsCard.hexString2HexBytes(mLogicWriteInfo.trim());
        if (null == writeData || writeData.length < 150)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_WRITE_ILLEGAL);
            return bRelst;
        }

        int len;
        byte[] inKeyPackage = new byte[22];
        byte[] inZoneOne = new byte[64];
        byte[] inZoneTwo = new byte[64];

        System.arraycopy(writeData, 0, inKeyPackage, 0, 22);
        System.arraycopy(writeData, 22, inZoneOne, 0, 64);
        System.arraycopy(writeData, 86, inZoneTwo, 0, 64);

        // Each zone goes through verify, then erase, then write. Zone 1 is finished before zone 2
        // is touched, so a failure in zone 2 leaves zone 1 already rewritten.
        len = ez1Key.length;
        bRelst = mOpCard.Verify102EzKey(1, len, ez1Key);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_VERIFY_FAILED);
            return bRelst;
        }
        bRelst = mOpCard.EarseEzData(1, 0, 64);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_ERASE_FAILED);
            return bRelst;
        }
        bRelst = mOpCard.WriteDataOf102Card(1, 0, 64, inZoneOne);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_ONE_WRITE_FAILED);
            return bRelst;
        }

        len = ez2Key.length;
        bRelst = mOpCard.Verify102EzKey(2, len, ez2Key);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_VERIFY_FAILED);
            return bRelst;
        }
        bRelst = mOpCard.EarseEzData(2, 0, 64);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_ERASE_FAILED);
            return bRelst;
        }
        bRelst = mOpCard.WriteDataOf102Card(2, 0, 64, inZoneTwo);
        if (!bRelst)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_102_ZONE_TWO_WRITE_FAILED);
            return bRelst;
        }

        // CHARGE_SUCCEED is posted only after both zone writes succeed.
        EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);

        return true;
    }

    /**
     * Posts the exception's own message when it has text, and the generic EC_SERVER_EXP otherwise.
     */
    @Override
    public void onExceptionKey(Exception e)
    {
        if (e.getMessage() != null && !e.getMessage().equals(""))
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }
        else
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    /**
     * Same message choice as onExceptionKey, for the recharge request.
     */
    @Override
    public void onExceptionRecharge(Exception e)
    {
        if (e.getMessage() != null && !e.getMessage().equals(""))
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }
        else
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        }
    }

    /**
     * A status other than 1 posts the server's message, or EC_SERVER_DATA_ERROR if that message is
     * empty. A missing field throws JSONException, which the catch turns into a message.
     * mbKeyResponse is set only on success.
     */
    @Override
    public void onResponseKey(String response)
    {
        if (null == response)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
            return;
        }

        try
        {
            JSONTokener tokener = new JSONTokener(response);
            // A reply whose top-level value is not a JSON object fails this cast with
            // ClassCastException, which the JSONException catch does not handle.
            JSONObject jsonObject = (JSONObject) tokener.nextValue();

            int s = jsonObject.getInt("status");
            if (s != 1)
            {
                String str = jsonObject.getString("message").trim();
                if (null != str && !str.equals(""))
                {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(str));
                    return;
                }

                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                return;
            }
            else
            {

                // The comment below says regNo is a hex string. After decoding, it replaces the
                // whole userKey array, so its length decides what ReadCardData presents.
                JSONObject datas = jsonObject.getJSONObject("data");
                //16进制字符串，需要转换一下
                this.userKey = ByteUtil.hexStr2Byte(datas.getString("regNo"));

                mbKeyResponse = true;
            }

        }
        catch (JSONException e)
        {
            // Falls back to EC_JSON_ERROR when the parser's message is blank.
            String str = e.getMessage().trim();
            if (null != str && !str.equals(""))
            {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                return;
            }

            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
        }
    }

    /**
     * Handles the recharge reply with the same status and message rules as onResponseKey.
     */
    @Override
    public void onResponseRecharge(String response)
    {
        if (null == response)
        {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
            return;
        }
        try
        {
            JSONTokener tokener = new JSONTokener(response);
            JSONObject jsonObject = (JSONObject) tokener.nextValue();

            int s = jsonObject.getInt("status");
            if (s != 1)
            {
                String str = jsonObject.getString("message").trim();
                if (null != str && !str.equals(""))
                {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(str));
                    return;
                }

                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                return;
            }
            else
            {

                JSONObject datas = jsonObject.getJSONObject("data");

                // The fields are stored one at a time. If a later field such as key2 or writeLogId
                // is missing, the JSONException leaves the earlier ones set but mbRechargeResponse
                // unchanged.
                mLogicWriteInfo = datas.getString("toWriteOrdersAutoResult");
                getEz1Key(datas.getString("key1"));
                getEz2Key(datas.getString("key2"));
                mWriteLogId = datas.getString("writeLogId");

                // startRecharge checks this flag before it lets WriteCardData run.
                mbRechargeResponse = true;
            }
        }
        catch (JSONException e)
        {
            String str = e.getMessage().trim();
            if (null != str && !str.equals(""))
            {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
                return;
            }

            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
        }
    }

    /**
     * Each step's failure has already posted its own message. This method only stops the sequence
     * and passes the final result on.
     */
    @Override
    public boolean startRecharge()
    {
        boolean bRelst = false;

        // The do/while(false) gives each step a single break that jumps to the notify call, so
        // there is no early return.
        do
        {
            bRelst = mOpCard.CheckCard102();
            if (!bRelst)
            {
                bRelst = false;
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
                break;
            }

            bRelst = IsCardAvailable();
            if (!bRelst)
            {
                break;
            }

            bRelst = getUserKey();
            if (!bRelst)
            {
                break;
            }

            JSONObject keyPackage = getKeyPackage();
            sendKeyRequest(keyPackage, this);
            // The flag is read as soon as sendKeyRequest returns. Only a successful onResponseKey
            // sets it true here.
            if (mbKeyResponse == false)
            {
                bRelst = false;
                break;
            }
            else
            {
                bRelst = true;
            }

            bRelst = ReadCardData();
            if (!bRelst)
            {
                break;
            }

            JSONObject rechargePackage = getRechargePackage();
            sendRechargeRequest(rechargePackage);
            if (mbRechargeResponse == false)
            {
                bRelst = false;
                break;
            }
            else
            {
                bRelst = true;
            }

            bRelst = WriteCardData();
            if (!bRelst)
            {
                break;
            }


        } while (false);

        // The notify request is sent on every path with the final result, including a failure at
        // the first card check.
        sendNotifyRequest(getNotifyPackage(bRelst));
        return bRelst;
    }

}
