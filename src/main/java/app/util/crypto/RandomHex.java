package app.util.crypto;

import java.security.SecureRandom;

public final class RandomHex {
    public static String randomHex(int i) {
        StringBuilder sb = new StringBuilder();
        SecureRandom rd = new SecureRandom();

        for(int j = 0; j < i; ++j) {
            sb.append("123456789ABCDEF".charAt(rd.nextInt(15)));
        }

        return sb.toString();
    }
}
