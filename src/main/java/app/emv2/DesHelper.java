package app.emv2;

import app.util.crypto.DesCipher;

import javax.crypto.Cipher;

/**
 * Triple DES in ECB mode over hex strings: mode 1 decrypts, any other mode encrypts. The data is a
 * whole number of 8-byte blocks, the key 16 or 24 bytes.
 */
public class DesHelper {
    public static String crypt(String dataHex, String keyHex, int mode) throws Exception {
        byte[] data = HexUtils.parseHex(dataHex, dataHex.length());
        byte[] key = HexUtils.parseHex(keyHex, keyHex.length());
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, DesCipher.buildDesEdeKey(key));
        byte[] out = cipher.doFinal(data);
        return HexUtils.toHexString(out, 0, out.length);
    }
}
