/*
 * Turns hex text into bytes for sending and turns a response back into hex after logging it.
 */
package app.apdu;

import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class TextCommandParser extends ResponseParser<String> {
    private static final String TAG = "";

    /**
     * The argument is read as hex digits by HexUtil.fromHex, so "1234" becomes the bytes 0x12
     * 0x34.
     */
    public static byte[] encodeText(String pinCode) {
        String rawText = "" + pinCode;
        return HexUtil.fromHex(rawText);
    }

    private static String decode(byte[] data) {
        return HexUtil.toHex(data);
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
