/*
 * Builds five-byte and longer commands that start with 0xF1 0x02 and a third selector byte (0 to
 * 3), and turns a response into a hex string after logging it. The builders are static and keep no
 * state, and parse is the ResponseParser hook a caller runs on the reply.
 */
package app.apdu;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class ChannelCommandParser extends ResponseParser<String> {
    private static final String TAG = "";

    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
    }

    /**
     * Five bytes: the header, selector 1, the channel byte, then element 3 of
     * ByteUtil2.intToBytes(data), so only one byte of data goes out.
     */
    public static byte[] buildChannelCommand(byte channel, int data) {
        return new byte[]{
                (byte) 0xF1,
                0x02,
                1,
                channel,
                ByteUtil2.intToBytes(data)[3]
        };
    }

    /**
     * Same five-byte layout with selector 0, but channel is an int, and both channel and type are
     * cut to element 3 of their intToBytes arrays.
     */
    public static byte[] buildStatusCommand(int channel, int type) {
        byte[] type2 = ByteUtil2.intToBytes(type);
        byte[] channel2 = ByteUtil2.intToBytes(channel);
        return new byte[]{
                (byte) 0xF1,
                0x02,
                0,
                channel2[3],
                type2[3]
        };
    }

    public static byte[] buildDataCommand(byte channel, byte[] data) {
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xF1,
                0x02,
                3,
                channel
        }, data);
        return cmd;
    }

    /**
     * Selector 2 with an int channel cut to one byte; data follows the four header bytes, so the
     * result is 4 + data.length bytes long.
     */
    public static byte[] buildWriteCommand(int channel, byte[] data) {
        byte[] channel2 = ByteUtil2.intToBytes(channel);
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xF1,
                0x02,
                2,
                channel2[3]
        }, data);
        return cmd;
    }

    /**
     * Null input gives null; any other input comes back as its hex text.
     */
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
