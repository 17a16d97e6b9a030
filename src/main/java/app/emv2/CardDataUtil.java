package app.emv2;

/**
 * Reads the parts of track 2 data given as characters: the PAN up to the separator ('=' on a
 * magnetic stripe, 'D' in the chip's track 2 equivalent), then the expiry date (YYMM) and the
 * service code.
 */
public class CardDataUtil {
    private static int separator(byte[] track2, int len) {
        for (int i = 0; i < len && i < track2.length; i++) {
            if (track2[i] == '=' || track2[i] == 'D' || track2[i] == 'd') {
                return i;
            }
        }
        return -1;
    }

    public static String readPrefix(byte[] track2, int len) {
        int sep = separator(track2, len);
        return new String(track2, 0, sep < 0 ? Math.min(len, track2.length) : sep);
    }

    public static String extractExpiry(byte[] track2) {
        return field(track2, 1, 4);
    }

    public static String extractCardField(byte[] track2) {
        return field(track2, 5, 3);
    }

    private static String field(byte[] track2, int offset, int len) {
        int sep = separator(track2, track2.length);
        if (sep < 0 || sep + offset + len > track2.length) {
            return null;
        }
        return new String(track2, sep + offset, len);
    }

    /** Keeps the first 6 and last 4 digits and masks the rest with '*' when mask is set. */
    public static String maskPan(String pan, boolean mask) {
        if (pan == null || !mask || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
