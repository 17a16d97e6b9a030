/*
 * Hashes the bytes encoded by a hex string with SHA-256 and returns the digest as 64 lowercase hex
 * characters.
 */
package app.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Util {
    public Sha256Util() {
    }

    public static String sha256Hex(String hexData) {
        try {
            MessageDigest digest = MessageDigest.getInstance("sha-256");
            byte[] bytes = digest.digest(HexUtil.fromHex(hexData));
            String result = "";
            byte[] digestBytes = bytes;
            int length = bytes.length;

            for(int i = 0; i < length; ++i) {
                byte b = digestBytes[i];
                String hex = Integer.toHexString(b & 255);
                // Single-digit values get a leading zero, so every byte yields two characters.
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }

                result = result + hex;
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

}
