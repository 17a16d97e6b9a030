/*
 * Null-tolerant string checks, plus removal of whitespace and of literal backslash-r and
 * backslash-n sequences.
 */
package app.emv2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public static boolean isBlank(String str) {
        // Counts as blank when the string is null, empty or only whitespace, or is the literal
        // text "null".
        if (null == str || "".equals(str))
            return true;
        if ("".equals(str.trim()))
            return true;
        if ("".equals(StringUtil.stripWhitespace(str)))
            return true;
        if ("null".equals(str))
            return true;
        else
            return false;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String stripWhitespace(String str) {
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\\\\r|\\\\n");
            Matcher m = p.matcher(str);
            return m.replaceAll("");
        }
        // A null input gives "" rather than null.
        return "";
    }
}
