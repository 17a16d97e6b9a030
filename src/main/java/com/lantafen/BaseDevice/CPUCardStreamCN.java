package com.lantafen.BaseDevice;

import com.lantafen.BasePBOC.ByteUtil;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.BasePBOC.MacEcbUtils;
import com.lantafen.BasePBOC.PBOC3DES;

import java.util.Hashtable;

/**
 * CPU卡底层命令 (CangNan cards). The gas-count card (QL) lives in DF 3F02 and the amount card (JE)
 * in DF 3F01, the two DFs that getCPUCardFactory probes.
 * Files in both DFs: SFI 15 holds the card number (8 bytes) and the meter type (1 byte);
 * SFI 16 holds the buy times (2 bytes) and, on the QL card, the gas count (4 bytes).
 * The JE card keeps its amount in the electronic purse.
 */
public class CPUCardStreamCN extends BaseStreamApdu {

    private static final String TAG = "StreamCN";

    private static final String SELECT_QL = "00A40000023F02";
    private static final String SELECT_JE = "00A40000023F01";

    public CPUCardStreamCN(IDevices dev_usb) {
        super(dev_usb);
    }

    // 读取JE类型卡信息：卡号、购气次数、余额(十六进制)
    public Hashtable<String, String> cnjeReadCardInfo() throws CardException {
        sendApdu(SELECT_JE, waitTime, false);
        Hashtable<String, String> info = readCardFiles();
        info.put("Balance", data(sendApdu("805C000204", waitTime, false)));
        return info;
    }

    /**
     * 写JE类型卡：圈存 money 到电子钱包，并把购气次数加一
     *
     * @param money       圈存金额
     * @param termNo      终端号 (12 hex digits)
     * @param maintainKey 维护密钥，计算文件更新MAC
     * @param loadKey     圈存密钥，计算过程密钥
     * @param date8       交易日期 yyyyMMdd
     * @param time6       交易时间 HHmmss
     */
    public void cnjeWriteCardInfo(int money, String termNo, String maintainKey, String loadKey,
                                  String date8, String time6) throws CardException {
        sendApdu(SELECT_JE, waitTime, false);
        String amount = ByteUtil.hexToStr(ByteUtil.intToHex(money, 4));

        // 圈存初始化：余额4 + 联机序号2 + 密钥版本1 + 算法1 + 随机数4 + MAC1 4
        String recv = sendApdu("805000020B01" + amount + termNo, waitTime, false);
        String balance = recv.substring(0, 8);
        String seq = recv.substring(8, 12);
        String random = recv.substring(16, 24);
        String mac1 = recv.substring(24, 32);

        byte[] sk = PBOC3DES.encryptBy3DesEcb(ByteUtil.hexStr2Byte(random + seq + "8000"),
                ByteUtil.hexStr2Byte(loadKey));
        if (!mac1.equalsIgnoreCase(singleDesMac(balance + amount + "02" + termNo, sk))) {
            throw new CardException("1015", "MAC1");
        }
        String mac2 = singleDesMac(amount + "02" + termNo + date8 + time6, sk);
        sendApdu("805200000B" + date8 + time6 + mac2, waitTime, false);

        String times = data(sendApdu("00B0960002", waitTime, false));
        updateWithMac("04D69600", intHex(Integer.parseInt(times, 16) + 1, 2), maintainKey);
    }

    // 读取QL类型卡信息：卡号、表类型、购气次数、余额(气量，十六进制)
    public Hashtable<String, String> cnqlReadCardInfo() throws CardException {
        sendApdu(SELECT_QL, waitTime, false);
        Hashtable<String, String> info = readCardFiles();
        info.put("Balance", data(sendApdu("00B0960204", waitTime, false)));
        return info;
    }

    /**
     * 写QL类型卡：外部认证后写入气量，购气次数加一
     *
     * @param maintainKey 维护密钥，计算文件更新MAC
     * @param authKey     外部认证密钥
     * @param gasCount    购气量 (decimal)
     */
    public void cnqlWriteCardInfo(String maintainKey, String authKey, String gasCount) throws CardException {
        sendApdu(SELECT_QL, waitTime, false);
        String challenge = data(sendApdu("0084000008", waitTime, false));
        byte[] auth = PBOC3DES.encryptBy3DesEcb(ByteUtil.hexStr2Byte(challenge), ByteUtil.hexStr2Byte(authKey));
        sendApdu("0082000008" + ByteUtil.hexToStr(auth), waitTime, false);

        String times = data(sendApdu("00B0960002", waitTime, false));
        updateWithMac("04D69600", intHex(Integer.parseInt(times, 16) + 1, 2)
                + intHex(Integer.parseInt(gasCount.trim()), 4), maintainKey);
    }

    private Hashtable<String, String> readCardFiles() throws CardException {
        String pub = data(sendApdu("00B0950009", waitTime, false));
        Hashtable<String, String> info = new Hashtable<>();
        info.put("CardNo", pub.substring(0, 16));
        info.put("MeterType", pub.substring(16, 18));
        info.put("BuyTimes", String.valueOf(Integer.parseInt(data(sendApdu("00B0960002", waitTime, false)), 16)));
        return info;
    }

    // 带MAC的更新二进制：MAC以取随机数结果为初始值
    private void updateWithMac(String head, String value, String key) throws CardException {
        String random = data(sendApdu("0084000004", waitTime, false));
        String cmd = head + intHex(value.length() / 2 + 4, 1) + value;
        String mac = PBOC3DES.PBOC_3DES_MAC(random + "00000000", cmd, key, 0);
        if (mac == null || mac.length() < 8) {
            throw new CardException("1015", "MAC");
        }
        sendApdu(cmd + mac.substring(0, 8), waitTime, false);
    }

    private static String singleDesMac(String msg, byte[] key) throws CardException {
        try {
            byte[] body = ByteUtil.hexStr2Byte(msg);
            byte[] mac = MacEcbUtils.singleDesMAC(new byte[8], body, body.length, key);
            return Hex.bytesToHexString(mac, mac.length).substring(0, 8);
        } catch (Exception e) {
            throw new CardException(e, "1015");
        }
    }

    private static String data(String recv) {
        return recv.substring(0, recv.length() - 4);
    }

    private static String intHex(int value, int bytes) {
        return ByteUtil.hexToStr(ByteUtil.intToHex(value, bytes));
    }
}
