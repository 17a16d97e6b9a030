/*
 * Implements IDevices for a contact card reader driven through a static CardCommands object, and
 * routes CPU card work to three static card streams. getInstance builds the CN, TX and ZR streams
 * around the singleton. The CN methods go to the CN stream, the TX methods to the TX stream, and
 * balance, gas write, card info and the 0A and common files go to the ZR stream. getCPUCardFactory
 * picks the card family by trying SELECT commands in a fixed order. Stream failures post an
 * EnumECode to the caller's Handler, and the method then returns null, false, 0, an empty string
 * or 999 depending on its type.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;

import app.reader.CardCommands;

import java.util.Hashtable;

public class DeviceOfYBX implements IDevices {

    private static final String TAG = "DeviceYBX";

    private final byte CARD_CPU = 1;

    private final byte CARD_442 = 2;

    private final byte CARD_102 = 3;

    private final byte CARD_24 = 4;

    private final byte CARD_1608 = 5;

    /**
     * Shared by every method that talks to the reader. It is created in the private constructor,
     * so it exists once the singleton is built.
     */
    private static CardCommands mYBXIccReader = null;

    /**
     * The three card streams are static and built together in getInstance; all CPU card methods
     * dereference them, so getInstance must run first.
     */
    private static CPUCardStreamCN mCpuCN = null;
    private static CPUCardStreamTX mCpuTX = null;
    private static CPUCardStreamZR mCpuZR = null;


    /**
     * Holder class: INSTANCE is created the first time getInstance touches it, which also runs the
     * private constructor.
     */
    private static class DeviceObjectUtil {
        private static final DeviceOfYBX INSTANCE = new DeviceOfYBX();
    }

    /**
     * Private, so the only instance is the holder's INSTANCE; constructing it assigns the static
     * reader.
     */
    private DeviceOfYBX() {
        mYBXIccReader = new CardCommands();
    }

    /**
     * Returns true only when the response ends in the ISO 7816 success word "9000". A null, empty
     * or under-four-character response is false, so in getCPUCardFactory a failed exchange counts
     * the same as a rejected SELECT.
     */
    private boolean SelectCardOK(String recv) {
        if (recv == null || recv.equals("") || recv.length() < 4) {
            return false;
        }

        if (recv.substring(recv.length() - 4).equals("9000")) {
            return true;
        }

        return false;
    }

    private boolean Reset442Card() {
        byte[] outdata = new byte[64];

        mYBXIccReader.checkResponse(outdata);
        throw null;
    }

    private boolean YBXOpen(byte mode) {
        mYBXIccReader.combineBytes((byte) 0, mode, (byte) 1);
        throw null;
    }

    /**
     * All three streams are built together on the first call. Nothing here sets them back to null,
     * so later calls just return the singleton.
     */
    public static final DeviceOfYBX getInstance() {
        if ((null == mCpuCN) || (null == mCpuTX) || (null == mCpuZR)) {
            mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
            mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
            mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
        }

        return DeviceObjectUtil.INSTANCE;
    }

    @Override
    public boolean CheckCard442() {
        byte[] outdata = new byte[1];

        mYBXIccReader.parseResponse(outdata);
        throw null;
    }

    @Override
    public boolean CheckCard102() {
        byte[] outdata = new byte[1];

        mYBXIccReader.parseResponse(outdata);
        throw null;
    }

    @Override
    public boolean CheckCard24() {
        byte[] outdata = new byte[1];
        mYBXIccReader.parseResponse(outdata);
        throw null;
    }

    @Override
    public boolean CheckCardCPU() {
        byte[] outdata = new byte[1];
        mYBXIccReader.parseResponse(outdata);
        throw null;
    }

    @Override
    public boolean CheckCard1608() {
        byte[] outdata = new byte[1];
        mYBXIccReader.parseResponse(outdata);
        throw null;
    }

    @Override
    public boolean InitDevice(Context mContext) {
        return true;
    }

    @Override
    public void CloseDevice() {
        mYBXIccReader.getLastError();
        throw null;
    }

    @Override
    public String GetTerminalID() {
        return "000000000000";
    }

    @Override
    public String GetTerminalIDEx() {
        return "000000000000";
    }

    /**
     * Identifies the card family by issuing ISO 7816 SELECT commands (CLA 00, INS A4) until one
     * answers 9000. The first match wins, so the order of the probes decides how a card that would
     * accept several of them is classified.
     */
    @Override
    public int getCPUCardFactory() {
        int re = UtilsMacroDef.FACTORY_UNKNOWN;
        String data = "";

        // Selects file DF01 by identifier (P1 00, Lc 02); success means FACTORY_ZR.
        data = ybxSendApdu("00A4000002DF01", 3000, false);
        if (SelectCardOK(data)) {
            re = UtilsMacroDef.FACTORY_ZR;
        } else {
            // Tries 3F02 and then, if that fails, 3F01, which tells FACTORY_CN_QL apart from
            // FACTORY_CN_JE.
            data = ybxSendApdu("00A40000023F02", 3000, false);
            if (SelectCardOK(data)) {
                re = UtilsMacroDef.FACTORY_CN_QL;
            } else {
                data = ybxSendApdu("00A40000023F01", 3000, false);
                if (SelectCardOK(data)) {
                    re = UtilsMacroDef.FACTORY_CN_JE;
                } else {
                    // P1 04 selects by name, and Lc 10 gives a 16-byte name; success means
                    // FACTORY_TX, and if all four probes fail the result is FACTORY_UNKNOWN.
                    data = ybxSendApdu("00A4040010424A47415347464350554B414249414F",3000, false);
                    if (SelectCardOK(data)) {
                        re = UtilsMacroDef.FACTORY_TX;
                    } else {
                        re = UtilsMacroDef.FACTORY_UNKNOWN;
                    }
                }
            }
        }

        return re;
    }

    /**
     * Logs that this reader does not support the interface, yet reports success.
     */
    @Override
    public boolean CardTesting() {
        Log.i(TAG, "优博讯不支持该接口...");
        return true;
    }

    /**
     * Passes the arguments unchanged to ybxSendApdu, the same routine getCPUCardFactory calls
     * directly.
     */
    @Override
    public String SendApdu(String pSend, int SW, boolean hexFlag) {
        return ybxSendApdu(pSend, SW, hexFlag);
    }

    @Override
    public String ResetCPUCard(Handler mHandler) {
        byte[] outdata = new byte[128];

        mYBXIccReader.getStatus(outdata);
        throw null;
    }

    public String ybxSendApdu(String pSend, int SW, boolean hexFlag) {
        byte[] szOut = Hex.StrToHexByte(pSend);
        byte[] dataout = new byte[300];
        byte[] lengthout = new byte[2];
        mYBXIccReader.exchangeApdu(szOut, szOut.length, dataout, lengthout);
        throw null;
    }

    /**
     * Reads through the CN stream. On CardException the exception text is posted through
     * EnumECode.setUNDDesc and null is returned. The other CN and TX methods follow the same
     * pattern, with the write methods returning false instead.
     */
    @Override
    public Hashtable<String, String> CNJEReadCardInfo(Handler mHandler) {

        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuCN.cnjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return tCard;
    }

    /**
     * Every card value passes unchanged to the CN stream, and the caller learns only success or
     * failure.
     */
    @Override
    public boolean CNJEWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline,
                                     String psRandom, String psIssueCDN) {
        boolean bRet = true;
        try {
            this.mCpuCN.cnjeWriteCardInfo(pAuto, psBalance, psOnline, psOffline, psRandom, psIssueCDN);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
            bRet = false;
        }

        return bRet;
    }

    @Override
    public Hashtable<String, String> CNQLReadCardInfo(Handler mHandler) {
        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuCN.cnqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return tCard;
    }

    @Override
    public boolean CNQLWriteCardInfo(Handler mHandler, String psBalance, String psRandom, String psIssueCDN) {
        boolean bRet = true;
        try {
            this.mCpuCN.cnqlWriteCardInfo(psBalance, psRandom, psIssueCDN);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
            bRet = false;
        }

        return bRet;
    }

    /**
     * The TX methods use the TX stream instead of the CN one and otherwise mirror the CN methods
     * above.
     */
    @Override
    public Hashtable<String, String> TXJEReadCardInfo(Handler mHandler) {
        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuTX.txjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return tCard;
    }

    @Override
    public boolean TXJEWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline,
                                     String psRandom, String psIssueCDN) {
        boolean bRet = true;
        try {
            this.mCpuTX.txjeWriteCardInfo(pAuto, psBalance, psOnline, psOffline, psRandom, psIssueCDN);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
            bRet = false;
        }

        return bRet;
    }

    @Override
    public Hashtable<String, String> TXQLReadCardInfo(Handler mHandler) {
        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuTX.txqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return tCard;
    }

    @Override
    public boolean TXQLWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline,
                                     String psRandom, String psIssueCDN) {
        boolean bRet = true;
        try {
            this.mCpuTX.txqlWriteCardInfo(pAuto, psBalance, psOnline, psOffline, psRandom, psIssueCDN);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
            bRet = false;
        }

        return bRet;
    }

    /**
     * Copies len bytes from the reader's result into buffer, so both arrays must hold at least len
     * bytes or System.arraycopy throws. A null result returns false and leaves buffer untouched.
     */
    @Override
    public boolean ReadDataOf442Card(int addr, int len, byte[] buffer) {
        boolean bRet = false;
        byte[] recv = mYBXIccReader.getBuffer(addr, len);

        if (recv != null) {
            System.arraycopy(recv, 0, buffer, 0, len);
            bRet = true;
        }
        return bRet;
    }

    /**
     * A zero return from the reader call counts as success, and any other value gives false.
     */
    @Override
    public boolean WriteDataOf442Card(int addr, int len, byte[] buffer) {
        boolean bRet = false;
        int r;

        r = mYBXIccReader.copyBuffer(addr, buffer, len);
        if (r == 0) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * The type argument is ignored; success is a zero result from the reader call on psw.
     */
    @Override
    public boolean VerifyPSW(int type, byte[] psw) {
        return mYBXIccReader.getChecksum(psw) == 0;
    }

    @Override
    public boolean EarseEzData(int unit, int len, int cmd) {
        mYBXIccReader.initReader(unit, len, cmd);
        throw null;
    }

    @Override
    public boolean ReadDataOf1608Card(int unit, int len, int cmd, byte[] buffer) {
        byte[] recv = new byte[512];

        mYBXIccReader.readSector(unit, len, cmd, recv);
        throw null;
    }

    /**
     * Reads through the ZR stream; on failure it posts the exception text to the handler and
     * returns null.
     */
    @Override
    public Hashtable<String, String> ReadCPUCardInfo(Handler mHandler) {
        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuZR.ReadCPUCardInfo();
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e1.getMessage()));
        }

        return tCard;
    }

    /**
     * cdnRandom needs at least one element. On CardException this posts EISS_CPU_CSN, returns
     * false and leaves cdnRandom[0] as it was.
     */
    @Override
    public boolean GetCDNAndRandom(Handler mHandler, String[] cdnRandom) {
        boolean bRet = true;
        try {
            cdnRandom[0] = this.mCpuZR.getCDNAndRandom();
        } catch (CardException e2) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_CSN);
            bRet = false;
        }

        return bRet;
    }

    /**
     * type is ignored; as in VerifyPSW, only a zero result from the reader call counts as success.
     */
    @Override
    public boolean UpdatePSW(int type, byte[] psw) {
        boolean bRet = false;
        int r;
        r = mYBXIccReader.getLength(psw);
        if (r == 0) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Integer division by 100 truncates, so 12345 from the card gives 123; a failure posts an
     * error and returns 0.
     */
    @Override
    public int GetBalance(Handler mHandler) {
        int wBalance = 0;
        try {
            wBalance = mCpuZR.getBalance() / 100;
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return wBalance;
    }

    /**
     * Returns null on failure, after posting the exception text.
     */
    @Override
    public String InitWriteCPUCardGas(Handler mHandler, int bsGas, String pOrderNO) {
        String cpuInit = null;
        try {
            cpuInit = this.mCpuZR.InitWriteCPUCardGas(bsGas, pOrderNO);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return cpuInit;
    }

    /**
     * Returns an empty string on failure and posts the same code as GetBalance.
     */
    @Override
    public String GetPayRandom(Handler mHandler) {
        String cpuRandom = "";
        try {
            cpuRandom = this.mCpuZR.getPayRandom();
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return cpuRandom;
    }

    /**
     * 999 reports a failed write, together with the posted ECHG_CPU_WRITE_EXCEPTION.
     */
    @Override
    public int WriteCPUCardGas(Handler mHandler, String pTac, String pRandom, String psCardNum) {
        int sBalance = 0;
        try {
            sBalance = this.mCpuZR.WriteCPUCardGas(pTac, pRandom, psCardNum);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
            sBalance = 999;
        }
        return sBalance;
    }

    /**
     * Returns an empty string and posts ECHG_CPU_READ_OA_ERR on failure.
     */
    @Override
    public String ReadCPU0AFile(Handler mHandler, int recLen, int offSet) {
        String szBuf = "";
        try {
            szBuf = this.mCpuZR.Read0AFile(recLen, offSet);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_READ_OA_ERR);
        }

        return szBuf;
    }

    /**
     * Both file writes return true unless the ZR stream throws. On failure the 0A write posts
     * EISS_CPU_WRITE0A, the common file write posts EISS_CPU_NOTWRITE15, and both return false.
     */
    @Override
    public boolean WriteCPU0AFile(Handler mHandler, int offSet, String sPassword, String pPoint) {
        boolean bRet = true;
        try {
            this.mCpuZR.Write0AFile(offSet, sPassword, pPoint);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_WRITE0A);
            bRet = false;
        }

        return bRet;
    }

    @Override
    public boolean WriteCPUCommonFile(Handler mHandler, int offSet, String sPassword, String pData) {
        boolean bRet = true;
        try {
            this.mCpuZR.WriteCommonFile(offSet, sPassword, pData);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_NOTWRITE15);
            bRet = false;
        }

        return bRet;
    }


    @Override
    public boolean WriteDataOf1608Card(int unit, int len, int cmd, byte[] data)

    {
        mYBXIccReader.writeSector(unit, len, cmd, data);
        throw null;
    }

    @Override
    public boolean Verify1608WriteKey(int unit, int len, byte[] key) {
        mYBXIccReader.powerOff(unit, len, key);
        throw null;
    }

    @Override
    public boolean Verify1608ReadKey(int unit, int len, byte[] key) {
        mYBXIccReader.powerOn(unit, len, key);
        throw null;
    }

    @Override
    public boolean Get1608ConfigZoneData(int unit, int len, byte[] data) {
        byte[] verf = new byte[512];
        mYBXIccReader.readBlock(unit, len, verf);
        throw null;
    }

    @Override
    public boolean GetEzKey(int unit, int len, byte[] key) {
        mYBXIccReader.setConfig(unit, len, key);
        throw null;
    }

    @Override
    public boolean Update102UserKey(int unit, byte[] data) {
        mYBXIccReader.selectCard(unit, data);
        throw null;
    }

    @Override
    public boolean Verify102UserKey(int unit, byte[] data) {
        mYBXIccReader.resetCard(unit, data);
        throw null;
    }

    @Override
    public boolean Verify102EzKey(int unit, int len, byte[] data) {
        mYBXIccReader.verifyKey(unit, len, data);
        throw null;
    }

    @Override
    public boolean ReadDataOf102Card(int unit, int len, int cmd, byte[] buffer) {
        if (unit == 0) {
            mYBXIccReader.readData(len, cmd);
            throw null;
        }

        mYBXIccReader.read102Data(unit, len, cmd, buffer);
        throw null;
    }

    @Override
    public boolean WriteDataOf102Card(int unit, int len, int cmd, byte[] data) {
        if (unit == 0) {
            mYBXIccReader.writeData(len, data, cmd);
            throw null;
        }

        mYBXIccReader.writeBlock(unit, len, cmd, data);
        throw null;
    }

    @Override
    public boolean ReadDataOf24Card(int addr, int len, byte[] buffer) {
        mYBXIccReader.read24Data(addr, len, buffer);
        throw null;
    }

    @Override
    public boolean WriteDataOf24Card(int addr, int len, byte[] buffer) {
        mYBXIccReader.write24Data(addr, len, buffer);
        throw null;
    }

    /**
     * A zero result from getCount counts as success.
     */
    @Override
    public boolean ReadCounter(byte[] buffer) {
        return mYBXIccReader.getCount(buffer) == 0;
    }

}
