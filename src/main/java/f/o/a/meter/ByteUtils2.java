/*
 * Static byte and hex helpers used to build and read meter frames. They cover cursor-style writers
 * that return the next index, hex and BCD conversions in both directions, byte reversal for
 * low-byte-first fields, and the additive checksum. Writers assume the destination array is
 * already large enough; if it is not, indexing or System.arraycopy throws.
 */
package f.o.a.meter;

import java.util.Calendar;
import java.util.Date;

public class ByteUtils2 {

    /**
     * 读字节[大端字节序]
     */
    public static int readInt(byte[] b, int i) {
        // Reads four bytes from i as a big-endian int, masking each byte with 0xff so sign
        // extension cannot reach the higher bits; for example 00 00 01 2C gives 300.
        return ((b[i] & 0xff) << 24) |
                ((b[i + 1] & 0xff) << 16) |
                ((b[i + 2] & 0xff) << 8) |
                (b[i + 3] & 0xff);
    }

    public static int writeByte(byte[] slices, byte b, int startIndex) {
        // Returns startIndex+1 so that callers can chain writes by reassigning a running index, as
        // buildFrame does.
        slices[startIndex] = b;
        return startIndex + 1;
    }

    public static int copyRange(Object src, Object dest, int startIndex, int rangeLength) {
        // Copies rangeLength elements from startIndex of src into the front of dest, and returns
        // the src index just past the copied range.
        System.arraycopy(src, startIndex, dest, 0, rangeLength);
        return startIndex + rangeLength;
    }

    /**
     * 将字节数据拼接到另一个字节数据的指定下标处
     *
     * @return 拼接后的下标
     */
    public static int appendBytes(Object src, Object dest, int startIndex, int rangleLength) {
        // This is the opposite direction to copyRange: it reads src from 0 and writes at
        // startIndex of dest, so appending 2 bytes at 9 returns 11.
        System.arraycopy(src, 0, dest, startIndex, rangleLength);
        return startIndex + rangleLength;
    }

    /**
     * 判断字符串是否非空
     */
    public static boolean isNotEmpty(String str) {
        return null != str && str.length() > 0;
    }

    /**
     * 将字节数组转换为十六进制串，每个字节间不用空格
     */
    public static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder("");
        // Each byte is masked to 0..255 and zero-padded to two lowercase digits, so 0x0A becomes
        // "0a". A null or empty array yields null.
        if (null != bytes && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    s.append(0);
                }
                s.append(hex);
            }
            return s.toString();
        }
        return null;
    }

    /**
     * 将字节数组转换为十六进制串，每个字节间使用空格
     */
    public static String toSpacedHex(byte[] bytes) {
        StringBuilder s = new StringBuilder("");
        // Produces the same digits as toHex, but each byte is followed by a space, so the result
        // ends with a trailing space and callers split or trim it.
        if (null != bytes && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    s.append(0);
                }
                s.append(hex);
                s.append(" ");
            }
            return s.toString();
        }
        return null;
    }

    /**
     * 字节数组反转
     */
    public static byte[] reverse(byte[] bytes) {
        // Builds a reversed copy and leaves the input unchanged: {01,02,03} gives {03,02,01}. A
        // null array throws.
        byte[] newBytes = new byte[bytes.length];
        int i = 1;
        int j = newBytes.length;
        while (i <= bytes.length) {
            newBytes[j - i] = bytes[i - 1];
            i++;
        }
        return newBytes;
    }

    /**
     * 将strSrc用0左填充到strLength位（不足）
     */
    public static String padLeft(String strSrc, int strLength) {
        // Prepends one zero per pass until the target length is reached, so "4d2" padded to 8
        // becomes "000004d2". Longer strings are returned unchanged, and a null strSrc throws.
        int strLen = strSrc.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(strSrc);// 左补0
                strSrc = sb.toString();
                strLen = strSrc.length();
            }
        }
        return strSrc;
    }

    /**
     * 十六进制字符串转int
     */
    public static int hexToInt(String value) {

        // Walks from the last character, weighting each digit by the next power of 16. The letters
        // a–f in either case are first rewritten as "10"–"15" so that parseInt accepts them; "1f"
        // gives 15*1 + 1*16 = 31.
        String[] s1 = new String[]{"a", "b", "c", "d", "e", "f"}; // 0到9 不用变，10到15 用此数组替换
        int l = value.length();

        int j = 1; // 每次乘以 对应进制值
        int rsl = 0;
        for (int k = l - 1; k >= 0; k--) {
            String klen = value.substring(k, k + 1); // 每次截取一个字符

            for (int n = 0; n < 6; n++) {
                if (klen.equalsIgnoreCase(s1[n])) {
                    klen = "1" + String.valueOf(n); // s1数组 从小到大存储，次序是十六进制的 对应数字

                }
            }

            rsl += Integer.parseInt(klen) * j; // 累加即变成10进制数值

            j *= 16;

        }
        return rsl;
    }

    /**
     * 十六进制转字节
     */
    public static byte[] hexToBytes(String hexStr) {
        if (null != hexStr && (!hexStr.equals(""))) {
            // Upper-casing and removing spaces lets toSpacedHex output be parsed back. Each
            // character pair forms one byte, so an odd trailing character is ignored.
            hexStr = hexStr.toUpperCase();
            hexStr = hexStr.replace(" ", "");
            int len = hexStr.length() / 2;
            char[] hexChar = hexStr.toCharArray();
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                bytes[i] = (byte) (hexCharToNibble(hexChar[pos]) << 4 | hexCharToNibble(hexChar[pos + 1]));
            }
            return bytes;
        }
        return null;
    }

    private static byte hexCharToNibble(char hex) {
        // Uses the character's position in the digit string as its value, which is why hexToBytes
        // upper-cases its input first.
        return (byte) "0123456789ABCDEF".indexOf(hex);
    }

    /**
     * 以1字节为单位逐一加，最后对256取模
     */
    public static byte checksum(byte[] bytes) {
        int checksum = 0;
        // The sum uses signed byte values. The remainder by 256 differs from the sum only by a
        // multiple of 256, so the cast keeps exactly the sum's lowest byte.
        for (byte by : bytes) {
            checksum += by;
        }
        return (byte) (checksum % 256);
    }

    /**
     * yyMMddHHmmss
     */
    public static byte[] currentTimeBcd() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        byte[] time = new byte[6];

        String year = String.valueOf(calendar.get(Calendar.YEAR));// 年份
        // Keeps the year's last two digits and adds 1 to Calendar's zero-based month, then
        // BCD-encodes each field into one byte.
        time[0] = intToBcd(Integer.parseInt(year.substring(2, year.length())));// 年
        time[1] = intToBcd(calendar.get(Calendar.MONTH) + 1);// 月
        time[2] = intToBcd(calendar.get(Calendar.DAY_OF_MONTH));// 日
        time[3] = intToBcd(calendar.get(Calendar.HOUR_OF_DAY));// 小时
        time[4] = intToBcd(calendar.get(Calendar.MINUTE));// 分钟
        time[5] = intToBcd(calendar.get(Calendar.SECOND));// 秒
        return time;
    }

    public static byte intToBcd(int n) {
        // A single digit is zero-prefixed, then the first digit goes to the high nibble and the
        // second to the low nibble, so 7 gives 0x07 and 25 gives 0x25.
        String x = String.valueOf(n);
        if (x.length() % 2 != 0) {
            x = "0" + x;
        }
        byte low = (byte) (x.charAt(0) & 0xF);
        byte high = (byte) (x.charAt(1) & 0xF);

        return (byte) (low << 4 | high);
    }


    /**
     * 解析16进制字符串
     */
    public static byte[] parseHexBytes(String src) {
        // Pads odd-length input with a leading zero, then turns each character pair into a byte,
        // high digit first; "1a2B" gives {0x1A, 0x2B}. Spaces are not removed. Fed decimal digits,
        // this packs them as BCD, which is how the toBcd methods use it.
        if ((src.length() % 2) != 0) {
            src = "0" + src;
        }
        byte[] version = new byte[src.length()];
        byte[] vs = new byte[src.length() < 2 ? src.length() : src.length() / 2];
        byte[] temp = src.getBytes();
        for (int i = 0; i < src.length() / 2; i++) {
            int dh = 0, dl = 0;
            if (temp[i * 2] >= '0' && temp[i * 2] <= '9') {
                dh = temp[i * 2] - '0';
            } else if (temp[i * 2] >= 'a' && temp[i * 2] <= 'z') {
                dh = temp[i * 2] - 'a' + 10;
            } else {
                dh = temp[i * 2] - 'A' + 10;
            }
            if (temp[2 * i + 1] >= '0' && temp[2 * i + 1] <= '9') {
                dl = temp[2 * i + 1] - '0';
            } else if (temp[2 * i + 1] >= 'a' && temp[2 * i + 1] <= 'z') {
                dl = temp[2 * i + 1] - 'a' + 10;
            } else {
                dl = temp[2 * i + 1] - 'A' + 10;
            }
            vs[i] = (byte) ((dh << 4) + dl);
        }
        return vs;
    }
}
