/*
 * Parses records made of a one-byte tag, a one-byte length and a value into a map keyed by the
 * tag's lowercase hex. Example: 5A 02 12 34 maps "5a" to 12 34.
 */
package app.util.crypto;

import java.util.HashMap;

public class TlvParser {
    public TlvParser() {
    }

    public static HashMap<String, byte[]> parseTlv(byte[] tlv, int len) {
        int pos = 0;
        HashMap content = new HashMap();

        while(len > pos) {
            byte[] tag = new byte[]{tlv[pos++]};
            int length = tlv[pos++] & 0xFF;
            byte[] value = new byte[length];
            System.arraycopy(tlv, pos, value, 0, length);
            pos += length;
            // A repeated tag overwrites the earlier value.
            content.put(HexUtil.toHex(tag), value);
        }

        return content;
    }
}
