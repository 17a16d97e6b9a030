/*
 * Converts between byte arrays and hexadecimal strings; it produces lowercase two-digit pairs and
 * accepts either case when parsing.
 */
package app.util.crypto;

/**
 * 十六进制工具类
 */
public class HexUtil {
    public HexUtil() {
    }

    public static String toHex(byte[] b) {
        // Keeps null as null and empty as "", whereas the two-argument form returns "" for both.
        return b == null ? null : (b.length == 0 ? "" : toHex(b, b.length));
    }

    public static String toHex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder("");
        if (b != null && len > 0) {
            // A len beyond the array is clamped rather than failing.
            if (len > b.length) {
                len = b.length;
            }

            for(int i = 0; i < len; ++i) {
                String hex = Integer.toHexString(b[i] & 255);
                if (hex.length() < 2) {
                    sb.append(0);
                }

                sb.append(hex);
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    private static byte hexValue(char inChar) {
        String key = "0123456789ABCDEF";
        byte keyInByte = (byte)key.indexOf(inChar);
        // Characters outside 0–9 and A–F map to 0 instead of throwing.
        return keyInByte != -1 ? keyInByte : 0;
    }

    public static byte[] fromHex(String shortString) {
        if (shortString != null && !shortString.equals("")) {
            shortString = shortString.toUpperCase();
            // An odd trailing character is dropped: "0aF" parses to the single byte 0x0A.
            int shortLen = shortString.length() / 2;
            char[] tempCharArray = shortString.toCharArray();
            byte[] tempByteArray = new byte[shortLen];

            for(int k = 0; k < shortLen; ++k) {
                tempByteArray[k] = (byte)(hexValue(tempCharArray[2 * k]) << 4 | hexValue(tempCharArray[2 * k + 1]));
            }

            return tempByteArray;
        } else {
            return new byte[0];
        }
    }
}
