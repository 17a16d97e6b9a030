package com.lantafen.BasePBOC;

/**
 * Hex conversions under the names the card devices use, and 4-byte numbers in the card's order
 * (most significant first).
 */
public class Hex {

    public static byte[] StrToHexByte(String hex) {
        return ByteUtil.hexStr2Byte(hex);
    }

    public static byte[] toByteArray(String hex) {
        return ByteUtil.hexStr2Byte(hex);
    }

    public static byte[] hexString2Bytes(String hex) {
        return ByteUtil.hexStr2Byte(hex);
    }

    /** Hex text of the first len bytes. */
    public static String bytesToHexString(byte[] b, int len) {
        return ByteUtil.hexToStr(b, 0, len);
    }

    public static String toHexFromBytes(byte[] b) {
        return ByteUtil.hexToStr(b);
    }

    /** The digits of BCD bytes, as hex text. */
    public static String byteArrayToString(byte[] b) {
        return ByteUtil.hexToStr(b);
    }

    /** 4 bytes, most significant first (as the card answers its purse), as a number. */
    public static int byteLToInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /** A number as 4 bytes, most significant first. */
    public static byte[] intToByteL(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
