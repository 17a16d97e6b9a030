/*
 * Builds commands that start with 0xF1 0x03 and a third byte that picks the operation, and turns a
 * response into hex after logging it. Each builder is static and returns a new array, and
 * emptyCommand returns a zero-length one.
 */
package app.apdu;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class PowerCommandParser extends ResponseParser<String> {
    private static final String TAG = "";
    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
    }

    /**
     * Four bytes with 48 (0x30) as the operation byte and only element 3 of intToBytes(type) as
     * the argument.
     */
    public static byte[] buildPowerCommand(int type) {
        byte[] type2 = ByteUtil2.intToBytes(type);
        return new byte[]{
                (byte) 0xF1,
                0x03,
                48,
                type2[3]
        };
    }

    public static byte[] emptyCommand() {
        return new byte[]{};
    }


    /**
     * Seven bytes: the header, 0x39, 0x00, then data[0..2]. data needs at least three bytes, or
     * the indexing throws ArrayIndexOutOfBoundsException, and any bytes after the third are
     * ignored.
     */
    public static byte[] buildSignCommand(byte[] data) {
        return new byte[]{
                (byte) 0xf1,
                0x03,
                (byte) 0x39,
                0x00,
                data[0],
                data[1],
                data[2]
        };
    }

    /**
     * Same layout as buildSignCommand with 0x33 as the operation byte; the same three-byte minimum
     * on data applies.
     */
    public static byte[] buildVerifyCommand(byte[] data) {
        return new byte[]{
                (byte) 0xf1,
                0x03,
                (byte) 0x33,
                0x00,
                data[0],
                data[1],
                data[2]
        };
    }

    /**
     * Four-byte header whose last byte is element 3 of intToBytes(keyChannel), followed by all of
     * data unchanged.
     */
    public static byte[] buildEncryptedCommand(int keyChannel, byte[] data) {
        byte[] keyChannel2 = ByteUtil2.intToBytes(keyChannel);
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xf1,
                0x03,
                (byte) 0x38,
                keyChannel2[3]
        }, data);
        return cmd;
    }

    @Override
    public String parse(byte[] responseData) {
        String d = HexUtil.toHex(responseData);
        FileLogger.log(TAG, d);
        if (responseData == null) {
            return null;
        }
        return decode(responseData);
    }
}
