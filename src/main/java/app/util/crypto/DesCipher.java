/*
 * Provides DES primitives: DESede in ECB mode for encrypting and decrypting blocks, a MAC built
 * from single-DES steps, and construction of a DESede key from 16 or 24 raw bytes. Both the
 * encrypt and MAC paths pad by appending 0x80 and then zeros up to the next multiple of eight
 * bytes.
 */
package app.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
    public DesCipher() {
    }

    /**
     * No padding is removed, and the data must be a multiple of eight bytes or doFinal throws
     * IllegalBlockSizeException; mode 2 is Cipher.DECRYPT_MODE.
     */
    public static byte[] decryptDesEde(byte[] data, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(2, key);
        return cipher.doFinal(data);
    }

    public static byte[] encryptDesEde(byte[] data, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(1, key);
        // At least one byte is always added: 5 bytes become 8, and 8 bytes become 16 with a whole
        // padding block. The -128 marker is 0x80.
        byte[] paddedData = new byte[(data.length + 8) / 8 * 8];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        paddedData[data.length] = -128;
        return cipher.doFinal(paddedData);
    }

    /**
     * Needs a key of at least 16 bytes: bytes 0–7 drive a CBC pass with a zero IV, then the last
     * cipher block is decrypted under bytes 8–15 and encrypted again under bytes 0–7, giving an
     * 8-byte result.
     */
    public static byte[] encryptDesMac(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        DESKeySpec keySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
        byte[] paddedData = new byte[(data.length + 8) / 8 * 8];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        paddedData[data.length] = -128;
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(1, secretKey, ivSpec);
        byte[] cbcResult = cipher.doFinal(paddedData);
        SecretKey leftKey = keyFactory.generateSecret(new DESKeySpec(key, 8));
        Cipher decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
        decryptCipher.init(2, leftKey);
        byte[] decryptedTail = decryptCipher.doFinal(cbcResult, cbcResult.length - 8, 8);
        Cipher encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
        encryptCipher.init(1, secretKey);
        return encryptCipher.doFinal(decryptedTail);
    }

    public static SecretKey buildDesEdeKey(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // A 16-byte key becomes K1 K2 K1 by repeating its first eight bytes, a 24-byte key is used
        // as given, and a longer key makes arraycopy throw.
        byte[] tripleKey = new byte[24];
        System.arraycopy(key, 0, tripleKey, 0, key.length);
        if (key.length == 16) {
            System.arraycopy(key, 0, tripleKey, 16, 8);
        }

        DESedeKeySpec spec = new DESedeKeySpec(tripleKey);
        return SecretKeyFactory.getInstance("DESede").generateSecret(spec);
    }
}
