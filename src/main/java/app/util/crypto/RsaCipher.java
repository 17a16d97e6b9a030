/*
 * Encrypts hex-encoded data with PKCS#1 padding under an RSA public key built from a hex modulus
 * and the fixed exponent 65537.
 */
package app.util.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {
    public RsaCipher() {
    }

    public static byte[] encryptRsa(String data, String modulus) throws Exception {
        String exponent = "65537";
        // The leading "00" makes BigInteger read the modulus as positive even when its top bit is
        // set.
        PublicKey publicKey = buildPublicKey(HexUtil.fromHex("00" + modulus.trim()), exponent);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(1, publicKey);
        return cipher.doFinal(HexUtil.fromHex(data));
    }

    public static PublicKey buildPublicKey(byte[] modulus, String exponent) throws Exception {
        // The byte array is read as a big-endian two's-complement number.
        BigInteger modBig = new BigInteger(modulus);
        BigInteger expBig = new BigInteger(exponent);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modBig, expBig);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(keySpec);
    }
}
