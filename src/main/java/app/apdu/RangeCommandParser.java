/*
 * Builds commands that start with 0xF1 0x05 and carry two-byte fields, and turns responses into
 * hex after logging them.
 */
package app.apdu;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class RangeCommandParser extends ResponseParser<String> {
    private static final String TAG = "";
    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
    }


    /**
     * Eight bytes: the header, two zero bytes, then elements 2 and 3 of intToBytes for offset and
     * again for size. Each value adds only those two bytes, so any higher bytes are not sent.
     */
    public static byte[] buildRangeCommand(int offset, int size) {
        byte[] offset2 = ByteUtil2.intToBytes(offset);
        byte[] size2 = ByteUtil2.intToBytes(size);
        return new byte[]{
                (byte) 0xF1,
                5,
                0,
                0,
                offset2[2],
                offset2[3],
                size2[2],
                size2[3],
        };
    }

    /**
     * Six-byte header (0x01, 0x00, then two channel bytes from elements 2 and 3), followed by
     * data.
     */
    public static byte[] buildDataCommand(int channel, byte[] data) {
        byte[] channel2 = ByteUtil2.intToBytes(channel);
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xf1,
                5,
                1,
                0,
                channel2[2],
                channel2[3]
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
