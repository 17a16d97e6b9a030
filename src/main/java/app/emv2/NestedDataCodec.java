package app.emv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to assist in encoding and decoding complex nested data structures
 * to a flat string representation.
 *
 */
public class NestedDataCodec {

    /**
     * Encode a list into a string value.
     *
     * @param m the list of values to encode.
     *
     * @return a String representation of the list.
     */
    public static String encodeList(List<?> m) {
        // Each kept element is followed by "#", the last one too, and the result starts with the
        // marker "L". For example, [a, [b]] gives "La#Lb##".
        StringBuffer result = new StringBuffer();
        // A null or empty list encodes to just "L".
        if (m != null && m.size() > 0) {
            for (int i=0; i< m.size(); i++) {
                // Null entries are dropped, as is an entry that is the same object as the ""
                // literal.
                if (m.get(i) == null || m.get(i)=="") {
                    continue;
                } else if (m.get(i) instanceof List) {
                    result.append(encodeList((List<?>) m.get(i)));
                    result.append("#");
                } else if (m.get(i) instanceof Map) {
                    result.append(encodeMap((Map<?, ?>) m.get(i)));
                    result.append("#");
                } else {
                    result.append(m.get(i));
                    result.append("#");
                }
            }
        }
        return "L" + result.toString();
    }

    /**
     * Encode a map into a string value.
     *
     * @param m the map of values to encode.
     *
     * @return a String representation of the map.
     */
    public static String encodeMap(Map<?, ?> m) {

        // The map must not be null, and a non-null key needs a non-null value. Entries come out in
        // the map's iteration order, each ended by "|". For example, {a=1} gives "Ma=1|".
        StringBuffer result = new StringBuffer();

        for (Object key : m.keySet()) {
            if (key == null)
                continue;

            Object value = m.get(key);

            // A nested list or map follows its key after "#", and a plain value follows after "=".
            if (value instanceof List) {
                result.append(key.toString() + "#" + encodeList((List<?>) value));
                result.append("|");
            } else if (value instanceof Map) {
                result.append(key.toString() + "#" + encodeMap((Map<?, ?>) value));
                result.append("|");
            } else {
                result.append(key.toString() + "=" + value.toString());
                result.append("|");
            }
        }

        return "M" + result.toString();
    }

    /**
     * Decode the provided String into a list.
     *
     * @param s   the String containing encoded values.
     *
     * @return the decoded list.
     */
    public static List<Object> decodeList(String s) {

        // Null or empty input yields null rather than an empty list.
        if (s == null || s.equals("")) {
            return null;
        }

        // Strip out identifier
        s = s.substring(1);

        List<Object> result = new ArrayList<Object>();

        // split drops trailing empty strings, so the closing "#" adds no element. "La#b#" decodes
        // to ["a", "b"], and plain values come back as Strings.
        for (String listValue : s.split("#")) {
            if (listValue.isEmpty()) {
                continue;
            }
            if (listValue.charAt(0) == 'M') {
                result.add(decodeMap(listValue));
            } else if (listValue.charAt(0) == 'L') {
                result.add(decodeList(listValue));
            } else {
                result.add(listValue);
            }
        }

        return result;
    }

    /**
     * Decode the provided String into a map.
     *
     * @param s   the String containing encoded values.
     *
     * @return the decoded map.
     */
    public static Map<String, Object> decodeMap(String s) {

        if (s == null || s.equals("")) {
            return null;
        }

        // Strip out identifier
        s = s.substring(1);

        Map<String, Object> result = new HashMap<String, Object>();

        // Only entries of the form key=value with a non-empty value, or key#nested, are kept, and
        // for key=value text after a second "=" is dropped. "Ma=1|" decodes to {a="1"}.
        for (String entry : s.split("\\|")) {
            String[] split  = entry.matches("[^=]*#.*") ? entry.split("#", 2) : entry.split("=");

            if (split.length < 2) {
                continue;
            }

            String key =   split[0];
            String value = split[1];

            if (value.charAt(0) == 'M') {
                result.put(key, decodeMap(value));
            } else if (value.charAt(0) == 'L') {
                result.put(key, decodeList(value));
            } else {
                result.put(key, value);
            }
        }

        return result;
    }

}
