package pos.sdk.support.util;

/**
 * Stand-in for the byte helper of the POS service SDK whose parcelables com.dralero.smartpos.aidl
 * carries: hex text of bytes, and a short as two bytes, most significant first.
 */
public class ByteUtils {

    public static String bytesToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null) {
            for (byte x : b) {
                sb.append(String.format("%02X", x));
            }
        }
        return sb.toString();
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static short bytesToShort(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }
}
