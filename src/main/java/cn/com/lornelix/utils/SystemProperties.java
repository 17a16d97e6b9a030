package cn.com.lornelix.utils;

/**
 * Reads system properties through android.os.SystemProperties, which apps cannot name directly.
 */
public class SystemProperties {
    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
