/*
 * Passes a command through ByteUtil2.concat with an empty prefix and turns responses into hex
 * after logging them.
 */
package app.apdu;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class WrappedCommandParser extends ResponseParser<String> {
    private static final String TAG = "";

    /**
     * Joins an empty prefix to cmd, so the result holds the same bytes as cmd.
     */
    public static byte[] buildWrappedCommand(byte[] cmd) {
        cmd = ByteUtil2.concat(new byte[]{}, cmd);
        return cmd;
    }

    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
    }

    public static byte[] emptyPayload() {
        return HexUtil.fromHex("");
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
