/*
 * Returns a string of the requested length whose characters SecureRandom draws uniformly from the
 * fifteen listed hex digits.
 */
package app.util.crypto;

import java.security.SecureRandom;

public final class RandomHex {
    public static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        SecureRandom rd = new SecureRandom();

        for(int j = 0; j < length; ++j) {
            sb.append("123456789ABCDEF".charAt(rd.nextInt(15)));
        }

        return sb.toString();
    }
}
