/*
 * Reads a response as TLV data into a map from tag strings to value bytes, using TlvParser over
 * the whole array. The map is null when the input is null or nothing can be parsed.
 */
package app.apdu;

import java.util.HashMap;

import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;
import app.util.crypto.TlvParser;

public class TlvResponseParser extends ResponseParser<HashMap<String, byte[]>> {
    private static final String TAG = "";

    public static byte[] emptyPayload() {
        return HexUtil.fromHex("");
    }

    /**
     * When TlvParser returns null or an empty map, the shared Status.message is set to an empty
     * string and null is returned. A caller therefore gets the same result for no data as for data
     * that could not be parsed.
     */
    private static HashMap<String, byte[]> parseTlv(byte[] data) {
        String d = HexUtil.toHex(data);
        FileLogger.log(TAG, d);
        HashMap<String, byte[]> fromTlv = TlvParser.parseTlv(data, data.length);
        if (fromTlv == null || fromTlv.size() == 0) {
            Status.message = "";
            return null;
        }
        return fromTlv;
    }

    @Override
    public HashMap<String, byte[]> parse(byte[] responseData) {
        String d = HexUtil.toHex(responseData);
        FileLogger.log(TAG, d);
        if (responseData == null) {
            return null;
        }
        return parseTlv(responseData);
    }
}
