/*
 * Builds 0xF1 0x04 commands for reading, writing and block access by address, chosen by the third
 * byte 0xB1, 0xB3 or 0xB0. It also turns responses into hex after logging them. Every address is
 * cut to element 3 of its intToBytes array, so it adds one byte.
 */
package app.apdu;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class ReadCommandParser extends ResponseParser<String> {
    private static final String TAG = "";

    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
    }

    public static byte[] emptyCommand() {
        return new byte[]{};
    }

    /**
     * Four bytes. Two addresses that share element 3 of intToBytes build the same command.
     */
    public static byte[] buildReadCommand(int address) {
        return new byte[]{
                (byte) 0xF1,
                0x04,
                (byte) 0xB1,
                ByteUtil2.intToBytes(address)[3]
        };
    }

    /**
     * Header with 0xB3 and one address byte, then data appended unchanged.
     */
    public static byte[] buildWriteCommand(int address, byte[] data) {
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xF1,
                0x04,
                (byte) 0xB3,
                ByteUtil2.intToBytes(address)[3],
        }, data);
        return cmd;
    }

    /**
     * Five-byte header with one byte each for startAddr and endAddr, then data. The code does not
     * check that start comes before end.
     */
    public static byte[] buildBlockCommand(int startAddr, int endAddr, byte[] data) {
        byte[] startAddr2 = ByteUtil2.intToBytes(startAddr);
        byte[] endAddr2 = ByteUtil2.intToBytes(endAddr);
        byte[] cmd = ByteUtil2.concat(new byte[]{
                (byte) 0xF1,
                0x04,
                (byte) 0xB0,
                startAddr2[3],
                endAddr2[3]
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
