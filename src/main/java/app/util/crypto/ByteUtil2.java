package app.util.crypto;

/**
 * Byte helpers of the reader frames: slices, joins, big-endian numbers and the frame CRC-16.
 */
public class ByteUtil2 {

    /** len bytes of b from index from. */
    public static byte[] subBytes(byte[] b, int from, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, from, out, 0, len);
        return out;
    }

    public static byte[] subArray(byte[] b, int from, int len) {
        return subBytes(b, from, len);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Four bytes, most significant first: 300 gives 00 00 01 2C. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Big-endian int from the four bytes at off. */
    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** Big-endian short from two bytes: {1, 0x20} gives 0x120. */
    public static short toShort(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    /**
     * CRC-16 with polynomial 0x8005, start value 0xFFFF, most significant bit first (as
     * BleCommandUtils computes it). Returns {high byte, low byte}.
     */
    public static byte[] crc16(byte[] data) {
        int crc = 0xffff;
        for (byte d : data) {
            int bits = d & 0xff;
            for (int i = 0; i < 8; i++) {
                if ((((crc & 0x8000) >> 8) ^ (bits & 0x80)) == 0x80) {
                    crc = (crc << 1) ^ 0x8005;
                } else {
                    crc = crc << 1;
                }
                bits = (bits << 1) & 0xff;
                crc &= 0xffff;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
