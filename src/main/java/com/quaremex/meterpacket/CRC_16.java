/*
 * Builds and checks frames that carry a CRC-16/MODBUS checksum in their last two bytes, low byte
 * first. HexString2Buf parses hex text into a buffer with two spare trailing bytes, getSendBuf
 * fills those bytes with the CRC of the preceding bytes, and checkBuf recomputes the CRC and
 * compares it. getBufHexStr renders bytes back to uppercase hex.
 */
package com.quaremex.meterpacket;

public class CRC_16
{

    /**
     * hex串转byte
     */
    public static byte[] HexString2Buf(String hexStr)
    {
        int len = hexStr.length();
        //预留两个，用来存放crc结果
        byte[] buf = new byte[len / 2 + 2];
        byte[] bytes = hexStr.getBytes();

        String tmpStr = "0x";
        for (int i = 0; i < len; i += 2)
        {
            // Each character is decoded as a single nibble; the high nibble is shifted left by 4
            // and xored with the low one, so "1A" gives 0x10 ^ 0x0A = 0x1A.
            buf[i / 2] = (byte) (Byte.decode(tmpStr + new String(new byte[] { bytes[i] }))
                    .byteValue() << 4 ^ Byte.decode(tmpStr + new String(new byte[] { bytes[(i + 1)] })).byteValue());
        }
        return buf;
    }

    /**
     * 计算出crc值。
     *
     * @param ptr
     * @param len ptr的长度，计算的时候，无需把crc的两个字节的长度放进去
     * @return crc 值，高八位是crc的高八位，低八位是crc的低八位。
     */
    private static int calcCrc16(byte[] ptr, int len)
    {
        // Reflected form: each byte is xored into the low bits, then shifted right eight times,
        // xoring 0xA001 whenever a 1 bit drops out.
        int crc = 0xFFFF;
        int poly = 0xA001;
        int i, j;

        for (i = 0; i < len; i++)
        {
            crc ^= (0xFF & ptr[i]);

            for (j = 0; j < 8; j++)
            {
                int c1 = crc & 0x01;
                crc >>= 1;
                if (c1 != 0)
                {
                    crc ^= poly;
                }
            }
        }
        return crc;
    }

    public static boolean checkBuf(byte[] ptr)
    {
        // Arrays shorter than two bytes throw, since the CRC slots are indexed from the end.
        int crc = calcCrc16(ptr, ptr.length - 2);
        if ((ptr[(ptr.length -2)] == (byte) crc) &&
                (ptr[(ptr.length -1)] == (byte) ((crc & 0xFF00) >> 8)))
        {
            return true;
        }
        return false;
    }
    private static final String CEONST_ZERO = "0123456789ABCDEF";

    public static String getBufHexStr(byte[] b)
    {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte bytes : b) {
            // Masking before the shift keeps negative bytes in range; for example, byte 0xA5 gives
            // indices 10 and 5, which produce "A5".
            sb.append(CEONST_ZERO.charAt((bytes & 0xF0) >> 4)).append(CEONST_ZERO
                    .charAt(bytes & 0xF));
        }
        return sb.toString();
    }

    public static byte[] getSendBuf(String hexString)
    {
        byte[] buf = HexString2Buf(hexString);
        int crc = calcCrc16(buf, buf.length -2);
        // Low byte is stored first, which matches the order checkBuf expects.
        buf[(buf.length -2)] = (byte) (crc & 0xFF);
        buf[(buf.length -1)] = (byte) ((crc & 0xFF00) >> 8);

        return buf;
    }

    public static void main(String[] args)
    {
        // Six data bytes from twelve hex characters plus two CRC bytes give an eight-byte frame.
        byte[] buf = getSendBuf("020300000011");
        String bufHexStr =Hex.bytesToHex(buf);

        System.out.println(bufHexStr);
        System.out.println(getBufHexStr(buf));
    }
}
