/*
 * Recycles a CPU gas card. startRecycle checks the card type, reads the balance, and gets the card
 * CSN and random. It then sends them to the server and, on success, writes the card, the 0A file
 * and a flag in the common file. The server callbacks store the write key, gas random and write
 * string in fields. startRecycle reads those fields right after the synchronous request returns.
 * Each step that fails ends the flow with false; some failures first post an EnumECode message to
 * the handler.
 */
package com.lantafen.vender.recycle.vender;

import com.lantafen.utils.UtilsBeanRecycle;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recycle.base.BaseFenneFenCPURecycle;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UtilsRecycleFenneFenCPU extends BaseFenneFenCPURecycle
{

    private static final String TAG = "CPURecycle";
    //资源变量
    private String mCsnRandom = "";
    /**
     * Empty until onResponseRecycle reads a successful reply; mGasRandom and mDateMac2 follow the
     * same rule.
     */
    private String mUserKey = "";
    private String mGasRandom = "";
    private String mDateMac2 = "";
    /**
     * Written at offset 8 of the common file as the last card step of a successful recycle.
     */
    private String mFlagOpen = "10";
    private String mWriteLogId = "";
    //逻辑变量
    private int nGasBalance = 0;

    public UtilsRecycleFenneFenCPU (UtilsBeanRecycle oRecycleParam)
    {
        super(oRecycleParam);
    }

    /**
     * Passes the negated balance and the terminal ID to the card layer to get init write info. For
     * example, a balance of 500 becomes -500. A null or empty result counts as failure and posts
     * ECHG_CPU_INIT_ERR.
     */
    private boolean InitRecycleCardData ()
    {
        boolean bSucc = true;

        int nGas = turn(nGasBalance);

        String randomID = mOpCard.GetTerminalID();


        mWriteInfo = mOpCard.InitWriteCPUCardGas(mhWnd, nGas, randomID);
        if (mWriteInfo == null || "".equals(mWriteInfo)) {
            bSucc = false;
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_INIT_ERR);
        }

        return bSucc;
    }

    private boolean getCPUCardCDNAndRandom ()
    {
        boolean bSucc = true;
        // The one-element array serves as an out parameter; mCsnRandom changes only when the call
        // succeeds.
        String[] csnRandom = new String[1];
        csnRandom[0] = "";
        bSucc = mOpCard.GetCDNAndRandom(mhWnd, csnRandom);
        if (bSucc) {
            mCsnRandom = csnRandom[0];
        }
        return bSucc;
    }

    /**
     * Concatenates fixed strings, zero fields built by addZeroForNum and a hex field. The hex
     * field's source is the constant "0", so 0 times 10000 gives hex "0" before it is padded to
     * length 8.
     */
    private String getRecycleCPUCardData ()
    {
        //回收后写入0A文件的数据
        String strCPUCardSO1 = "100000ffffffffffffffffff";
        String strCPUCardSO1Zero = UtilsCard.addZeroForNum("0", 16);
        String strCPUCardSO1Tail = "01ffffffffffffffffffffffffffff";
        String strCPUCardSO2 = UtilsCard.addZeroForNum("0", 12);
        String strCPUCardSO2Ext = UtilsCard.addZeroForNum("0", 12);
        //数值放大10000倍后转为8位十六进制
        double deicf = Double.parseDouble("0");
        deicf = deicf * 10000;
        int deci = (int) deicf;
        String strCPUCardDeci = Integer.toHexString(deci);
        strCPUCardDeci = UtilsCard.addZeroForNum(strCPUCardDeci, 8);

        String strCardData = strCPUCardSO1 + strCPUCardSO1Zero + strCPUCardSO1Tail +
                strCPUCardSO2 + strCPUCardSO2Ext + strCPUCardDeci;
        return strCardData;
    }

    private boolean writeCPU0AFile (int offset, String data, String userKey)
    {
        return mOpCard.WriteCPU0AFile(mhWnd, offset, data, userKey);
    }

    private boolean writeCPUCommonFile (int offset, String data, String userKey)
    {
        return mOpCard.WriteCPUCommonFile(mhWnd, offset, data, userKey);
    }

    public boolean ReadCardData ()
    {
        Hashtable<String, String> hTddList = mOpCard.ReadCPUCardInfo(mhWnd);

        if (hTddList == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
            return false;
        }

        // Money is parsed as hex, so "1F4" gives 500 and mGasCount "500". A missing or non-hex
        // value throws NumberFormatException, which nothing here catches.
        nGasBalance = Integer.valueOf(hTddList.get("Money"), 16);
        mGasCount = String.valueOf(nGasBalance);
        return true;
    }

    /**
     *     写卡
     *     a.回收写卡只有在收气量大于0才会写卡
     */
    public boolean WriteCardData ()
    {
        int nResult = mOpCard.WriteCPUCardGas(mhWnd, mDateMac2, mUserKey, mGasRandom);
        // 0 is success. -1 posts a MAC error, -2 returns false without posting anything here, and
        // any other value posts an unknown write error.
        switch (nResult) {
            case 0:
            {
                return true;
            }
            case -1:
            {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_MAC_ERR);
            }break;
            case -2:
            {
            }break;
            default:
            {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UNKNOW_ERR);
            }break;
        }

        return false;
    }


    @Override
    public boolean startRecycle ()
    {
        //判断卡类型是否匹配
        if (!mOpCard.CheckCardCPU()) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);

            return false;
        }

        //读卡
        if (!ReadCardData()) {
            return false;
        }

        //获取CSN、Random
        if (!getCPUCardCDNAndRandom()) {
            return false;
        }

        mReadInfo = mCsnRandom;

        //与服务器通讯
        sendRecycleRequest(getRecyclePackage());

        //从服务器获取数据 回收写表
        if (mbRechargeResponse) {

            //写卡（服务器数据成功返回，气量大于0写卡）
            if (Integer.valueOf(mGasCount) > 0 && !"".equals(mDateMac2)) {
                // Runs only when the balance read earlier is above zero and the server sent a
                // write string. Its result is not checked, so the file writes go ahead either way.
                WriteCardData();
            }

            //写0A文件
            if (!writeCPU0AFile(0, getRecycleCPUCardData(), mUserKey)) {
                return false;
            }

            //写通用文件标志位
            if (!writeCPUCommonFile(8, mFlagOpen, mUserKey)) {
                return false;
            }


            EnumECode.postMessageToWnd(mhWnd, EnumECode.RECYCLE_SUCCEED);

            return true;
        }


        // Reached when the reply was missing, failed or unparsable; the callbacks have already
        // posted the reason.
        return false;
    }

    @Override
    public void onExceptionRecycle (Exception e)
    {
        // A null or empty message falls back to the generic EC_SERVER_EXP code; otherwise the
        // message text itself is posted.
        if (e.getMessage() == null || e.getMessage().equals("")) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
        } else {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }
    }

    @Override
    public void onResponseRecycle (String strResData)
    {
        if (strResData == null) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
            return;
        }

        try {
            // A reply that is not an object makes the cast throw ClassCastException, which the
            // catch below does not handle. It propagates to sendRecycleRequest, which passes it to
            // onExceptionRecycle.
            Object json = new JSONTokener(strResData).nextValue();
            JSONObject root = (JSONObject) json;
            int nCode = root.getInt("status");
            if (nCode != 1) {
                String forSubStr = root.getString("message").trim();
                if(forSubStr !=null && !forSubStr.equals("")){
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(forSubStr));
                } else {
                    EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
                }
                return;
            }


            JSONObject data = root.getJSONObject("data");
            mUserKey = data.getString("writeKey");
            mGasRandom = data.getString("gasRandom");
            mDateMac2 = data.getString("writeStr");

            // Set only after all three data fields were read, so a reply missing any of them
            // leaves the flag false.
            mbRechargeResponse = true;

        } catch (JSONException e) {
            String forSubStr = e.getMessage().trim();
            if(forSubStr !=null && !forSubStr.equals("")){
                EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
            } else {
                EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
            }

            return;
        }
    }

    int turn (int x)
    {
        // Two's complement negation: ~x + 1 equals -x, so 500 becomes -500.
        return ~x + 1;
    }

}
