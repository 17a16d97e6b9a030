package com.ixreno.pos.sdk.utils;

/**
 * Upper-case hex text for the readers' logs and replies. A null array gives null.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexRange(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length && i < data.length; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String toHexSlice(byte[] data, int offset, int length) {
        return toHexRange(data, offset, length);
    }

    public static String toHex(byte[] data) {
        return data == null ? null : toHexRange(data, 0, data.length);
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    /**
     * Two hex digits per byte, either case; null gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
