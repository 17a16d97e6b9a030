/*
 * Builds hex-string command frames for a BLE device and computes their checksums. Each builder
 * assembles a payload of hex digits, prefixes a one-byte total length, runs crc16_update over the
 * decoded bytes starting from 0xFFFF, appends the four-digit CRC, and then appends getXor's XOR of
 * every byte so far. Every builder starts from the same fixed prefix, and most add a 1C byte and
 * an inner length byte counting the payload that follows. supplement00 and padToTwoDigits left-pad
 * hex fields, and HexUtils converts between bytes and hex text. No state is shared, so the methods
 * can be called in any order.
 */
package app.ble.util2;

import android.text.TextUtils;
import android.util.Log;

/**
 * 计算crc值
 */
public class BleCommandUtils {

    /**
     * 左侧补0至4位
     */
    public static String supplement00(String hexStr) {
        // Null or empty input returns an empty string rather than being padded to 0000.
        if (TextUtils.isEmpty(hexStr)) {
            return "";
        }
        int length = hexStr.length();
        // Strings of four or more digits are returned unchanged; for example, "1f4" becomes
        // "01f4".
        while (length < 4) {
            hexStr = new StringBuffer().append("0").append(hexStr).toString();
            length = hexStr.length();
        }
        return hexStr;
    }

    /**
     * 左侧补0至2位
     */
    public static String padToTwoDigits(String hexStr) {
        // Same rule as supplement00 but to two digits, so "c" becomes "0c"; the builders use it
        // for the inner length byte.
        if (TextUtils.isEmpty(hexStr)) {
            return "";
        }
        int length = hexStr.length();
        while (length < 2) {
            hexStr = new StringBuffer().append("0").append(hexStr).toString();
            length = hexStr.length();
        }
        return hexStr;
    }

    /**
     * The payload order is head, tag, range, tail, then data, all as hex text. tag and tail are
     * skipped when null, and data is skipped when null or empty.
     */
    public static String buildFrameWithSuffix(String head, String tag, int min, int max, byte[] data, String tail) {
        String minHex, maxHex;
        String dataHex;
        if (tag != null) {
            head = head + tag;
        }
        // The range is written only when max is non-zero, and min is ignored in that case; min 10
        // and max 500 give "000a01f4".
        if (max != 0) {
            minHex = Integer.toHexString(min);
            maxHex = Integer.toHexString(max);
            head = head + supplement00(minHex) + supplement00(maxHex);
        }
        if (tail != null && tail != "") {
            head = head + tail;
        }
        if (data != null && data.length > 0) {
            dataHex = HexUtils.toLowerHexString(data);
            head = head + dataHex;
        }
        // The inner length byte counts the payload bytes, so a 9-byte head (18 digits) gives "09";
        // this assumes head has an even number of digits.
        String data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString(head.length() / 2)) + head;
        // The outer length adds 6 digits for the length byte itself and the two CRC bytes, but not
        // for the XOR byte; the result must be two hex digits for the byte decode to stay aligned.
        String data2 = Integer.toHexString(((data1.length() + 6) / 2)) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        // The CRC runs over the length byte and everything after it, feeding one byte at a time
        // from an initial 0xFFFF.
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        // Integer.toString gives lowercase digits with no leading zeros, which is why the value is
        // padded to four.
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        // The XOR covers the CRC digits as well, so it has to be computed after the CRC is
        // appended.
        String xor = getXor(data2);
        // getXor can return a single digit such as "a", so it is padded to keep the frame
        // byte-aligned.
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * 带范围的命令，max为0时返回null
     */
    public static String buildFrameWithPayload(String head, String tag, int min, int max, byte[] data) {
        // Returns null when max is 0, whereas buildXorCheckedCommand just leaves the range out.
        if (max == 0) {
            return null;
        }
        String minHex = Integer.toHexString(min);
        String maxHex = Integer.toHexString(max);
        minHex = supplement00(minHex);
        maxHex = supplement00(maxHex);
        String data1;
        // Null or empty data is left out entirely. The 12 extra digits assume head and tag
        // are one byte each, plus the 4 range bytes: 3 data bytes give (6 + 12) / 2 = 9.
        if (data != null && data.length > 0) {
            String dataHex = HexUtils.toLowerHexString(data);
            data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString((dataHex.length() + 12) / 2)) + head + tag + minHex + maxHex + dataHex;
        } else {
            data1 = "1200000000000000000000001C06" + head + tag + minHex + maxHex;
        }
        String data2 = Integer.toHexString(((data1.length() + 6) / 2)) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * 查询上次数据状态
     */
    public static String buildStatusQuery() {
        // The total length is fixed here: the 30 literal digits plus 6 give 36 / 2 = 18, written
        // as "12".
        String data1 = Integer.toHexString(18) + "1200000000000000000000001C010C";
        String data2;
        byte[] bytes = HexUtils.hexStringToBytes(data1);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data1 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * Unlike the byte-array builders, data here is already hex text and is appended to head only
     * when non-empty; the combined length sets the inner length byte.
     */
    public static String buildValueRangeCommand(String head, String data) {
        String data1;
        String data2;
        Log.d("TAG", "值域=" + head);
        if (!TextUtils.isEmpty(data)) {
            head = head + data;
        }
        data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString(head.length() / 2)) + head;
        data2 = Integer.toHexString(((data1.length() + 6) / 2)) + data1;

        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * Same frame as buildFrameWithSuffix without a tail. It also logs the XOR result.
     */
    public static String buildXorCheckedCommand(String head, String tag, int min, int max, byte[] data) {
        if (tag != null) {
            head = head + tag;
        }
        if (max != 0) {
            String minHex = Integer.toHexString(min);
            String maxHex = Integer.toHexString(max);
            head = head + supplement00(minHex) + supplement00(maxHex);
        }
        if (data != null && data.length > 0) {
            head = head + HexUtils.toLowerHexString(data);
        }
        String data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString(head.length() / 2)) + head;
        String data2 = Integer.toHexString(((data1.length() + 6) / 2)) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        Log.d("TAG", "异或校验结果=" + xor);
        return data2 + xor;
    }

    /**
     * Same frame layout as buildXorCheckedCommand but without a range: head, an optional tag, then
     * the data bytes as lowercase hex.
     */
    public static String buildPayloadCommand(String head, String tag, byte[] data) {
        if (tag != null) {
            head = head + tag;
        }
        if (data != null && data.length > 0) {
            head = head + HexUtils.toLowerHexString(data);
        }
        String data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString(head.length() / 2)) + head;
        String data2 = Integer.toHexString(((data1.length() + 6) / 2)) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * Processes one byte, most significant bit first, with polynomial 0x8005 and returns the
     * updated 16-bit register; callers fold each frame byte through it in order.
     */
    public static int crc16_update(short bData, int wCrc) {
        /*多项式字段，最高位不用写*/
        final int wPolynomial = 0x8005;
        int i;
        for (i = 0; i < 8; i++) {
            // ((wCrc & 0x8000) >> 8) moves the register's top bit to 0x80, so the test is true
            // when that bit differs from the data byte's top bit. Starting from 0xFFFF with byte
            // 0x00 they differ, giving (0x1FFFE ^ 0x8005) & 0xFFFF = 0x7FFB.
            if ((((wCrc & 0x8000) >> 8) ^ (bData & 0x80)) == 0x80) {
                // 异或
                wCrc = (wCrc << 1) ^ wPolynomial;
            } else {
                wCrc = (wCrc << 1);
            }
            // bData arrives sign-extended from a byte, and masking with 0xFF after each shift
            // keeps only its low eight bits; wCrc is likewise cut back to 16 bits.
            bData <<= 1;
            wCrc &= 0xFFFF;
            bData &= 0xFF;
        }
        return wCrc;
    }

    /**
     * 计算XOR值
     */
    public static String getXor(String str) {
        String xor;
        int lth = str.length();
        // The string is split into two-digit pairs that are XORed starting from "00"; a trailing
        // odd digit is ignored, and an empty string yields "00".
        int slth = (lth / 2);
        String[] bytes = new String[slth];
        for (int i = 0; i < slth; i++) {
            bytes[i] = str.substring(i * 2, (i * 2) + 2);
        }
        xor = "00";
        for (int j = 0; j < slth; j++) {
            xor = xorCode(xor, bytes[j]);
        }
        return xor;
    }

    /**
     * XOR异或
     */
    private static String xorCode(String a, String b) {
        String c = "";
        // Each operand is widened to an eight-bit binary string and compared bit by bit; "3c" and
        // "0f" give 00110011, which is returned as "33".
        String ab = Integer.toBinaryString(Integer.valueOf(a, 16));
        String bb = Integer.toBinaryString(Integer.valueOf(b, 16));
        if (ab.length() != 8) {
            int lth = ab.length();
            for (int i = lth; i < 8; i++) {
                ab = "0" + ab;
            }
        }
        if (bb.length() != 8) {
            int lth = bb.length();
            for (int i = lth; i < 8; i++) {
                bb = "0" + bb;
            }
        }
        for (int i = 0; i < ab.length(); i++) {
            if (bb.charAt(i) == ab.charAt(i)) {
                c = c + "0";
            } else {
                c = c + "1";
            }
        }
        Log.e("code", c);
        // The result is not zero-padded, so 0x0a comes back as "a"; Integer.valueOf still parses
        // it on the next call from getXor.
        c = Integer.toHexString(Integer.parseInt(c, 2));
        return c;
    }


    /**
     * This frame has no 1C byte and no inner length: qh follows the fixed prefix directly, then
     * the range when max is non-zero.
     */
    public static String buildParamCommand(int min, int max, String qh) {
        String data1;
        String data2;
        if (max == 00) {
            data1 = "120000000000000000000000" + qh;
        } else {
            String minHex = Integer.toHexString(min);
            String maxHex = Integer.toHexString(max);
            data1 = "120000000000000000000000" + qh + supplement00(minHex) + supplement00(maxHex);
        }
        int length = data1.length();
        // Parsing the string back gives length + 6 again, so b is the same outer length used by
        // the other builders.
        int b = Integer.parseInt(String.valueOf(length + 6)) / 2;
        String a = Integer.toHexString(b);
        data2 = a + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }


    public static String buildCommandType01(String content) {
        // The inner length byte is fixed at 01 whatever the length of content.
        String data1 = "1200000000000000000000001C01" + content;
        String data2 = Integer.toHexString((data1.length() + 6) / 2) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }


    public static String buildCommandType00(String qh) {
        // As in buildParamCommand, qh follows the fixed prefix with no inner length byte and no
        // range.
        String data1 = "120000000000000000000000" + qh;
        String data2 = Integer.toHexString((data1.length() + 6) / 2) + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }


    /**
     * k-v类型编码
     *
     * @param qh    前缀
     * @param value 值
     */
    public static String buildKeyedCommand(String qh, byte[] value) {
        if (qh.length() < 0) {
            return null;
        }
        // value must not be null: encodeHex returns null for it, and new String then throws a
        // NullPointerException.
        String data1 = "120000000000000000000000" + qh + HexUtils.toLowerHexString(value);
        int length = data1.length();
        int b = Integer.parseInt(length + 6 + "") / 2;
        String a = Integer.toHexString(b);
        String data2 = a + data1;
        byte[] bytes = HexUtils.hexStringToBytes(data2);
        int wCrc = 0xffff;
        for (byte bData : bytes) {
            wCrc = crc16_update((short) bData, wCrc);
        }
        String crc = Integer.toString(wCrc, 16);
        if (crc.length() < 4) {
            crc = supplement00(crc);
        }
        data2 = data2 + crc;
        String xor = getXor(data2);
        if (xor.length() < 2) {
            xor = "0" + xor;
        }
        return data2 + xor;
    }

    /**
     * 控制命令
     */
    public static String buildDataCommand(int min, int max, byte[] data) {
        String minHex, maxHex;
        String data1, data2;
        String dataHex;

        // A max of 0 builds nothing and falls through to return null.
        if (max == 0) {

        } else {
            minHex = Integer.toHexString(min);
            maxHex = Integer.toHexString(max);


            minHex = supplement00(minHex);
            maxHex = supplement00(maxHex);
            dataHex = HexUtils.toLowerHexString(data);
            int length = dataHex.length();// 长度不定

            // The inner length adds 10 digits for the command byte 21 and the four range bytes, so
            // 2 data bytes give (4 + 10) / 2 = 7, written as "07".
            data1 = "1200000000000000000000001C" + padToTwoDigits(Integer.toHexString(((length + 10) / 2))) + "21" + minHex + maxHex + dataHex;

            // Integer.toString with radix 16 produces the same lowercase digits as toHexString
            // here.
            String a = Integer.toString((data1.length() + 6) / 2, 16);

            data2 = a + data1;
            byte[] bytes = HexUtils.hexStringToBytes(data2);
            int wCrc = 0xffff;
            for (byte bData : bytes) {
                wCrc = crc16_update((short) bData, wCrc);
            }
            String crc = Integer.toString(wCrc, 16);
            if (crc.length() < 4) {
                crc = supplement00(crc);
            }
            data2 = data2 + crc;
            String xor = getXor(data2);
            if (xor.length() < 2) {
                xor = "0" + xor;
            }
            return data2 + xor;
        }
        return null;
    }

}
