/*
 * Converts between byte arrays and hex strings. encodeHex splits each byte into its high and low
 * nibbles and looks them up in an upper- or lower-case digit table, and hexStringToBytes reverses
 * this by upper-casing the text and combining digit pairs.
 */
package app.ble.util2;

public class HexUtils {

    public static byte hexCharToByte(char c) {
        // Returns the digit's index in the upper-case table, so lowercase or non-hex characters
        // give -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 大写字符数组
     */
    private static final char[] UPPER_HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 小写字符数组
     */
    private static final char[] LOWER_HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    protected static char[] encodeHex(byte[] data, char[] toDigits) {
        if (data == null)
            return null;
        int l = data.length;

        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the unsigned shift keeps negative bytes within 0..15; for example,
            // 0xA5 gives 'a' and then '5'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    public static String toLowerHexString(byte[] bytes) {
        return toHexString(bytes, true);
    }

    public static String toHexString(byte[] bytes, boolean toLowerCase) {
        return encodeToString(bytes, toLowerCase ? LOWER_HEX_DIGITS : UPPER_HEX_DIGITS);
    }

    protected static String encodeToString(byte[] data, char[] toDigits) {
        return new String(encodeHex(data, toDigits));
    }


    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals(""))
            return null;
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // An odd trailing digit is ignored because length is rounded down, and null or empty
            // input returns null.
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

}
