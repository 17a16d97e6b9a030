/*
 * Reads and loads a CPU gas card by sending APDUs through the inherited sendApdu. ReadTXCPU
 * selects the application, reads three binary files and the balance, and hands each response to a
 * CReadTXCPU setter; getReadInfo then copies the values into a Hashtable. WriteTXCPU runs an
 * initialize-for-load, checks the card's MAC using a session key from CWriteTXCPU.CalSK, and sends
 * the credit command. It then updates files with secure-messaging commands built by
 * CWriteTXCPU.CalMAC. The JE and QL read wrappers differ only in how the card number is decoded,
 * while both write wrappers call WriteTXCPU identically.
 */
package com.lantafen.BaseDevice;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.BasePBOC.MacEcbUtils;
import com.lantafen.BasePBOC.PBOC3DES;

import java.util.Hashtable;

public class CPUCardStreamTX extends BaseStreamApdu {

    private static final String TAG = "StreamTX";

    /**
     * These card kinds are passed as readType, and only TXCPU_QL changes behaviour, in
     * CReadTXCPU.setCarNo.
     */
    private static final int TXCPU_QL = 0;
    private static final int TXCPU_JE = 1;

    public CPUCardStreamTX(IDevices dev_usb) {
        super(dev_usb);
    }

    /**
     * 读取卡片信息
     *
     * @param readType 0--卡号按字节解析为字符串 其他--卡号直接返回十六进制
     * @return 卡片信息   字段名：DivFactor 分散因子
     * BuyTimes 购气次数
     * CardNo 卡号
     * Balance 余额
     * @throws CardException
     */
    public Hashtable<String, String> ReadTXCPU(int readType) throws CardException {

        String recv;

        // Selects the application by AID, and every read below depends on it. Responses from
        // sendApdu end in the two status-word bytes, which each setter removes by dropping the
        // last four hex characters.
        sendApdu("00A4040010424A47415347464350554B414249414F", waitTime, false);
        recv = sendApdu("00B0950C08", waitTime, false);
        CReadTXCPU.setDivFactor(recv);

        recv = sendApdu("00B08A0008", waitTime, false);
        CReadTXCPU.setCarNo(recv, readType);

        recv = sendApdu("00B09E0002", waitTime, false);
        CReadTXCPU.setBuyTimes(recv);

        // 805C with P2 02 is the PBOC GET BALANCE command; the 4-byte balance is kept as hex and
        // not converted to a number.
        recv = sendApdu("805C000204", waitTime, false);
        CReadTXCPU.setBalance(recv);

        // The result comes from static fields, so every instance shares and overwrites the same
        // values.
        return CReadTXCPU.getReadInfo();
    }

    /**
     * 写卡信息
     *
     * @param monthUse    购气量
     * @param monthAmount 初始化命令的附加数据
     * @param monthMac    计算文件更新MAC的密钥
     * @param macKey      计算过程密钥的密钥
     * @param scardAppSN  写入命令数据（前段）
     * @param scompCode   写入命令数据（后段）
     * @return 卡片MAC校验失败返回false
     * @throws CardException
     */

    public boolean WriteTXCPU(int monthUse, String monthAmount,
                              String monthMac, String macKey, String scardAppSN, String scompCode)
            throws CardException {

        boolean bSW10 = false;


        String sSEQ;
        // The amount becomes 8 hex digits (4 bytes), e.g. 1000 gives "000003e8"; it is used in the
        // init command and in both MAC inputs.
        String sGasCAD = String.format("%08x", monthUse); //购气量

        String recv;
        String strdata;

        // Initial vector passed to both single-DES MAC calculations.
        byte[] testBuf = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


        recv = sendApdu("00A4040010424A47415347464350554B414249414F", waitTime, false);


        //read Gas Data
        String sGasData = sendApdu("00B0890008", waitTime, false);

        //verify PIN
        recv = sendApdu("0020000003000000", waitTime, false);

        //initialize, returns sequence, random and card MAC
        strdata = "805000020B01" + sGasCAD + monthAmount;

        recv = sendApdu(strdata, waitTime, false);

        // The init response is split by hex offset: 0–7 kept as sVersion, 8–11 the 2-byte
        // sequence, 16–23 the 4-byte random, and 24–31 the card MAC; 12–15 are skipped. A response
        // shorter than 32 characters throws StringIndexOutOfBoundsException.
        String sVersion = recv.substring(0, 8);
        sSEQ = recv.substring(8, 12);
        String srandom = recv.substring(16, 24);
        String sCard_Mac = recv.substring(24, 32);
        //cal SK
        String sSK = CWriteTXCPU.CalSK(srandom, sSEQ, macKey);

        // This is the message the card MACed: the first four response bytes, the amount,
        // transaction type 02 and monthAmount. If the computed MAC differs from the card's, the
        // method returns false before the credit command, so nothing is loaded.
        String smon_Mac2MSG = sVersion + sGasCAD + "02" + monthAmount;
        // cal MAC
        String text = CWriteTXCPU.CalSingleDesMAC(smon_Mac2MSG, sSK, testBuf);
        // 匹配卡片mac

        if (text.equalsIgnoreCase(sCard_Mac)) {

            bSW10 = true;
        }
        if (bSW10) {

            // Lc 0B counts scardAppSN, scompCode and the 4-byte MAC, so the first two must total 7
            // bytes. The MAC covers the amount, 02, monthAmount and both of these values.
            strdata = "805200000B" + scardAppSN + scompCode;

            String mac = CWriteTXCPU.CalSingleDesMAC(sGasCAD + "02" + monthAmount + scardAppSN + scompCode, sSK, testBuf);

            strdata = strdata + mac;

            recv = sendApdu(strdata, waitTime, false); //写入MAC

        } else {
            return false;
        }

        //更新文件
        sendApdu("00A4040010424A47415347464350554B414249414F", waitTime, false);

        // For example, sGasData "00112233445566779000" gives "112233445566", which is written back
        // as "0011223344556600".
        sGasCAD = sGasData.substring(2, 14);
        strdata = "00" + sGasCAD + "00";

        sendApdu("00D6890008" + strdata, waitTime, false);
        recv = sendApdu("00B09E0002", waitTime, false);

        recv = recv.substring(0, recv.length() - 4);
        // The file 9E counter is parsed as hex and incremented, e.g. "0005" becomes 6 and then
        // "0006", and is written back under a MAC.
        int iSeq = Integer.parseInt(recv, 16);
        iSeq++;
        recv = String.format("%04x", iSeq);
        sSEQ = recv;

        // A fresh 4-byte challenge feeds CalMAC for the secure-messaging update 04D69E0006, whose
        // Lc holds 2 data bytes plus 4 MAC bytes.
        recv = sendApdu("0084000004", waitTime, false);
        recv = CWriteTXCPU.CalMAC(recv, "04D69E0006" + sSEQ, monthMac);

        recv = sendApdu(recv, waitTime, false);

        // File 88 is cleared only when the new counter exceeds 1. Lc 0C holds 8 zero bytes plus
        // the MAC, and a new challenge is used because each secure write consumes one.
        if (iSeq > 1) {
            recv = sendApdu("0084000004", waitTime, false);
            recv = CWriteTXCPU.CalMAC(recv, "04D688000C0000000000000000", monthMac);
            recv = sendApdu(recv, waitTime, false);
        }

        // The method returns true whenever the card MAC matched; responses to the later commands
        // do not change the result.
        return true;
    }


    // 读取JE类型卡信息
    public Hashtable<String, String> txjeReadCardInfo() throws CardException {

        return ReadTXCPU(TXCPU_JE);
    }

    // 写JE类型卡信息
    public boolean txjeWriteCardInfo(int monthUse, String monthAmount,
                                     String monthMac, String macKey, String scardAppSN, String scompCode) throws CardException {

        return WriteTXCPU(monthUse, monthAmount, monthMac, macKey, scardAppSN, scompCode);

    }

    // 读取QL类型卡信息
    public Hashtable<String, String> txqlReadCardInfo() throws CardException {
        return ReadTXCPU(TXCPU_QL);
    }

    // 写QL类型卡信息
    public boolean txqlWriteCardInfo(int monthUse, String monthAmount,
                                     String monthMac, String macKey, String scardAppSN, String scompCode) throws CardException {
        return WriteTXCPU(monthUse, monthAmount, monthMac, macKey, scardAppSN, scompCode);
    }


    private static class CWriteTXCPU {


        /**
         * FUNCTION: 计算带MAC的指令
         *
         * @param text 取随机数指令的返回数据
         * @param rand 指令数据
         * @param mk   密钥
         * @return 指令数据 + 4字节MAC
         */
        public static String CalMAC(String text, String rand, String mk) throws CardException {

            // The challenge response loses its status word and is padded to an 8-byte IV, e.g.
            // "1A2B3C4D9000" becomes "1A2B3C4D00000000". The method returns rand plus the first 8
            // hex digits of the MAC, or null.
            text = text.substring(0, text.length() - 4) + "00000000";

            String mac = PBOC3DES.PBOC_3DES_MAC(text, rand, mk, 0);

            if ((mac != null) && (mac.length() >= 8)) {
                mac = mac.substring(0, 8);
                return rand + mac;
            }
            return null;
        }

        /**
         * FUNCTION 计算过程密钥  对随机数、流水号进行三次DES运算得到的密钥
         * <p>
         * IN random 8位
         * IN seq 流水号 4位
         * IN mk 密钥
         */
        public static String CalSK(String rand, String seq, String mk) throws CardException {

            byte[] bmk = ByteUtil.hexStr2Byte(mk);  // 密钥转化为字节数组
            // rand (4 bytes) plus seq (2 bytes) plus 8000 makes exactly one 8-byte block for the
            // 3DES-ECB encryption under mk.
            byte[] hex = ByteUtil.hexStr2Byte(rand + seq + "8000"); // 数据转化为字节数组

            byte[] des3re = PBOC3DES.encryptBy3DesEcb(hex, bmk);//采用三次DES运算得到加密密钥 buf
            String SK = Hex.bytesToHexString(des3re, des3re.length); //转化为16进制字符串  表示过程密钥
            return SK;
        }

        /**
         * FUNCTION  使用单次DES算法计算MAC
         * IN smsg  数据信息
         * IN key 密钥
         * IN initBuf 初始向量
         * 返回MAC前8位，失败返回null
         */
        public static String CalSingleDesMAC(String smsg, String key, byte[] initBuf) {

            // Any exception from the hex conversion or the MAC is printed and yields null, as does
            // a result shorter than 8 hex characters.
            try {
                byte[] btBody = ByteUtil.hexStr2Byte(smsg);
                byte eccrc[] = MacEcbUtils.singleDesMAC(initBuf, btBody, btBody.length, ByteUtil.hexStr2Byte(key));
                String cardMac = Hex.bytesToHexString(eccrc, eccrc.length);
                if ((cardMac != null) && (cardMac.length() >= 8)) {
                    return cardMac.substring(0, 8);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;

        }
    }

    private static class CReadTXCPU {

        /**
         * These static fields are overwritten on each ReadTXCPU, and getReadInfo returns whatever
         * was set last.
         */
        private static String DivFactor = "";
        private static String BuyTimes = "";
        private static String CardNo = "";
        private static String Balance = "";


        public static void setDivFactor(String data) {

            DivFactor = data.substring(0, data.length() - 4);

        }

        public static void setBuyTimes(String data) {

            BuyTimes = data.substring(0, data.length() - 4);

        }

        /**
         * FUNCTION 卡号 IN data
         * IN:  TYPE 0 ==>TXCPU_QL 卡号需按字节解析为字符串  其他类型直接使用
         */
        public static void setCarNo(String data, int type) {
            // For QL cards the card-number bytes are turned into characters by
            // Hex.byteArrayToString; for other types the hex is kept as is.
            if (type == TXCPU_QL) {
                byte[] btemp = Hex.hexString2Bytes(data.substring(0, data.length() - 4));

                CardNo = Hex.byteArrayToString(btemp);

            } else {
                CardNo = data.substring(0, data.length() - 4);

            }
        }


        public static void setBalance(String data) {
            Balance = data.substring(0, data.length() - 4);
        }


        public static Hashtable getReadInfo() {
            Hashtable ht = new Hashtable();
            ht.put("DivFactor", DivFactor);
            ht.put("BuyTimes", BuyTimes);
            ht.put("CardNo", CardNo);
            ht.put("Balance", Balance);
            return ht;
        }
    }
}
