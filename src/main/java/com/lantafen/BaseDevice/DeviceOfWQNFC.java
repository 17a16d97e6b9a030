/*
 * Adapts an NFC tag reader to the IDevices interface so that CPU card work can run over NFC. Hex
 * APDU strings go through WQNFCSendApdu to the static NfcTagReader wdnfc. Balance, gas write, card
 * info and the 0A and common file operations are handed to a static CPUCardStreamZR that
 * getInstance builds around the singleton. Both statics are shared state: getInstance must run
 * before any delegating method, and wdnfc must be assigned before SendApdu because nothing here
 * sets it. Contact-card, CN and TX operations return fixed false or null, and setup, reset and
 * terminal ID return constants.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;

import app.nfc.HexUtils;
import app.nfc.NfcTagReader;

import java.util.Hashtable;

public class DeviceOfWQNFC implements IDevices {

    private static final String TAG = "WQNFC";

    /**
     * Static, so it exists once per process; it is set only in getInstance, and every CPU card
     * operation below dereferences it.
     */
    private static CPUCardStreamZR mCpuZR = null;
    /**
     * Public and never assigned in this class; WQNFCSendApdu dereferences it on every APDU, so it
     * must be set before the first exchange.
     */
    public static NfcTagReader wdnfc;

    /**
     * Holder class: the JVM creates INSTANCE the first time getInstance touches it, which gives a
     * lazily built singleton without explicit locking.
     */
    private static class DeviceObjectUtil {
        private static final DeviceOfWQNFC INSTANCE = new DeviceOfWQNFC();
    }

    /**
     * Converts an uppercase hex string to bytes, two characters per byte with the high nibble
     * first. For "1A2F", bytes has length 2. At i = 0, '1' is index 1, shifted to 16, and 'A' is
     * index 10, so 10 | 16 = 26 = 0x1A; at i = 1 the result is 0x2F. An odd length drops the last
     * character because length / 2 rounds down, so "ABC" gives the single byte 0xAB. Null, empty
     * or all-blank input yields an empty array.
     */
    public static byte[] HexStringToBytes(String hexString) {
        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[hexString.length() / 2];
        String digital = "0123456789ABCDEF";
        char[] hex2char = hexString.toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int temp = digital.indexOf(hex2char[2 * i]) << 4;
            bytes[i] = (byte) (digital.indexOf(hex2char[2 * i + 1]) | temp);
        }
        return bytes;
    }

    /**
     * Treats a response as successful only when its last four hex characters are "9000", the ISO
     * 7816 success status word. "6F109000" passes and "6A82" fails. Anything shorter than four
     * characters fails before substring could throw. The comparison is case-sensitive.
     */
    private boolean SelectCardOK(String recv) {
        if (recv == null || recv.equals("") || recv.length() < 4)
            return false;

        if (recv.substring(recv.length() - 4).equals("9000"))
            return true;
        else
            return false;
    }

    /**
     * Sends one hex APDU through wdnfc and returns the response as hex, or null on any failure;
     * transceive reports its outcome in status[0], and only 0 yields data.
     */
    private String WQNFCSendApdu(String pSend) {
        byte[] szOut = Hex.toByteArray(pSend);
        int[] status = new int[2];

        byte[] recv = wdnfc.transceive(szOut, status);
        // Non-zero codes each log a reason and then return null: 1 means the data to write is
        // empty, 2 asks for a card to be presented, 3 asks for NFC to be switched on, and -1 means
        // NFC is not connected. Unknown codes return null without logging.
        switch (status[0]) {
            case 0:
                // The whole response is hex-encoded and logged before it is returned, so every
                // successful exchange appears in the log.
                pSend = HexUtils.toHex(recv, recv.length);
                Log.i(TAG, pSend);
                return pSend;
            case 1:
                Log.i(TAG, "写入数据不能为空!");
                break;
            case 2:
                Log.i(TAG, "请贴卡!");
                break;
            case 3:
                Log.i(TAG, "请打开NFC!");
                break;
            case -1:
                Log.i(TAG, "NFC未连接!");
                break;
            default:
                break;
        }
        return null;
    }


    /**
     * Returns the singleton and builds mCpuZR around it on the first call. Because mCpuZR is
     * static and set only here, card methods called before getInstance find it null.
     */
    public static final DeviceOfWQNFC getInstance() {
        if (null == mCpuZR) {
            mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
        }

        return DeviceObjectUtil.INSTANCE;
    }

    /**
     * Setup reports success without doing anything, and CloseDevice is empty.
     */
    @Override
    public boolean InitDevice(Context mContext) {
        return true;
    }

    @Override
    public void CloseDevice() {
    }

    /**
     * Both terminal ID methods return the same fixed twelve-zero string, and no hardware is
     * queried.
     */
    @Override
    public String GetTerminalID() {
        return "000000000000";
    }

    @Override
    public String GetTerminalIDEx() {
        return "000000000000";
    }

    /**
     * Reports success without checking the card; CheckCardCPU likewise returns true
     * unconditionally.
     */
    @Override
    public boolean CardTesting() {
        return true;
    }

    /**
     * No factory probing is done, so callers always get FACTORY_UNKNOWN.
     */
    @Override
    public int getCPUCardFactory() {
        return UtilsMacroDef.FACTORY_UNKNOWN;
    }

    /**
     * The type and parity arguments are ignored; the command goes straight to WQNFCSendApdu, so a
     * null return means the NFC exchange failed.
     */
    @Override
    public String SendApdu(String pSend, int type, boolean parity) {
        return WQNFCSendApdu(pSend);
    }

    /**
     * Returns the constant "0" without touching the card.
     */
    @Override
    public String ResetCPUCard(Handler handler) {
        return "0";
    }

    /**
     * The CN and TX read and write pairs do nothing on this device: reads return null and writes
     * return false.
     */
    @Override
    public Hashtable<String, String> CNJEReadCardInfo(Handler mHandler) {
        return null;
    }

    @Override
    public boolean CNJEWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline, String psRandom,
                                     String psIssueCDN) {
        return false;
    }

    @Override
    public Hashtable<String, String> CNQLReadCardInfo(Handler mHandler) {
        return null;
    }

    @Override
    public boolean CNQLWriteCardInfo(Handler mHandler, String psBalance, String psRandom, String psIssueCDN) {
        return false;
    }

    @Override
    public Hashtable<String, String> TXJEReadCardInfo(Handler mHandler) {
        return null;
    }

    @Override
    public boolean TXJEWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline,
                                     String psRandom, String psIssueCDN) {
        return false;
    }

    @Override
    public Hashtable<String, String> TXQLReadCardInfo(Handler mHandler) {
        return null;
    }

    @Override
    public boolean TXQLWriteCardInfo(Handler mHandler, int pAuto, String psBalance, String psOnline, String psOffline,
                                     String psRandom, String psIssueCDN) {
        return false;
    }

    /**
     * Among the card-type checks only CheckCardCPU returns true. The 442, 102, 24 and 1608 checks
     * return false, as do every contact-card read, write, key and password method in this class.
     */
    @Override
    public boolean CheckCard442() {
        return false;
    }

    @Override
    public boolean CheckCard102() {
        return false;
    }

    @Override
    public boolean CheckCard24() {
        return false;
    }

    @Override
    public boolean CheckCardCPU() {
        return true;
    }

    @Override
    public boolean CheckCard1608() {
        return false;
    }

    @Override
    public boolean ReadDataOf1608Card(int sectorNo, int keyType, int addr, byte[] buffer) {
        return false;
    }

    @Override
    public boolean GetEzKey(int groupNo, int addr, byte[] buffer) {
        return false;
    }

    @Override
    public boolean WriteDataOf1608Card(int sectorNo, int keyType, int addr, byte[] buffer) {
        return false;
    }

    @Override
    public boolean Verify1608WriteKey(int keyType, int keyIdx, byte[] key) {
        return false;
    }

    @Override
    public boolean Verify1608ReadKey(int keyType, int keyIdx, byte[] key) {
        return false;
    }

    @Override
    public boolean Get1608ConfigZoneData(int keyType, int keyIdx, byte[] key) {
        return false;
    }

    @Override
    public boolean EarseEzData(int keyType, int keyIdx, int blockNo) {
        return false;
    }

    @Override
    public boolean ReadDataOf442Card(int addr, int len, byte[] buffer) {
        return false;
    }

    @Override
    public boolean WriteDataOf442Card(int addr, int len, byte[] buffer) {
        return false;
    }

    @Override
    public boolean VerifyPSW(int type, byte[] psw) {
        return false;
    }

    @Override
    public boolean UpdatePSW(int type, byte[] psw) {
        return false;
    }

    @Override
    public boolean ReadCounter(byte[] buffer) {
        return false;
    }

    /**
     * Stores the result in cdnRandom[0], so the caller must pass an array with at least one
     * element. On CardException it posts EISS_CPU_CSN, returns false and leaves cdnRandom[0]
     * unchanged.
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

    @Override
    public int GetBalance(Handler mHandler) {
        int wBalance = 0;
        try {
            // Integer division by 100 drops the remainder, so 12345 from the card becomes 123. On
            // CardException the method returns 0, so only the posted handler message tells failure
            // apart from a zero value.
            wBalance = mCpuZR.getBalance() / 100;
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return wBalance;
    }

    /**
     * Returns an empty string when the card call fails, after posting the same error code that
     * GetBalance uses.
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
     * On CardException only a stack trace is printed and null is returned; no handler message is
     * posted.
     */
    @Override
    public String InitWriteCPUCardGas(Handler mHandler, int bsGas, String pOrderNO) {
        String cpuInit = null;
        try {
            cpuInit = this.mCpuZR.InitWriteCPUCardGas(bsGas, pOrderNO);
        } catch (CardException e) {
            e.printStackTrace();
        }

        return cpuInit;
    }

    /**
     * A successful write returns the value from the card stream. A failure posts
     * ECHG_CPU_WRITE_EXCEPTION and returns 999, which is the value callers check to detect
     * failure.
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
     * Returns null on failure without posting to the handler.
     */
    @Override
    public Hashtable<String, String> ReadCPUCardInfo(Handler mHandler) {
        Hashtable<String, String> tCard = null;
        try {
            tCard = this.mCpuZR.ReadCPUCardInfo();
        } catch (CardException e1) {
            e1.printStackTrace();
        }

        return tCard;
    }

    /**
     * When the read fails this returns an empty string and posts ECHG_CPU_READ_OA_ERR.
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
     * Both file-write methods return true unless the card stream throws. On failure they post a
     * file-specific code, EISS_CPU_WRITE0A or EISS_CPU_NOTWRITE15, and return false.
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

    /**
     * The 102 and 24 card operations always return false.
     */
    @Override
    public boolean Update102UserKey(int keyLabel, byte[] key) {
        return false;
    }

    @Override
    public boolean Verify102UserKey(int keyLabel, byte[] key) {
        return false;
    }

    @Override
    public boolean Verify102EzKey(int keyLabel, int bNo, byte[] key) {
        return false;
    }

    @Override
    public boolean ReadDataOf102Card(int keyLabel, int offset, int len, byte[] buffer) {
        return false;
    }

    @Override
    public boolean WriteDataOf102Card(int keyLabel, int offset, int len, byte[] data) {
        return false;
    }

    @Override
    public boolean ReadDataOf24Card(int offset, int len, byte[] buffer) {
        return false;
    }

    @Override
    public boolean WriteDataOf24Card(int offset, int len, byte[] data) {
        return false;
    }

}
