/*
 * Wraps single-DES block encryption and decryption through the JCE. It uses ECB with no padding,
 * so each call handles exactly the bytes given. The MAC code elsewhere calls encrypt once per
 * 8-byte block.
 */
package com.lantafen.BasePBOC;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加解密工具（DES/ECB/NoPadding）
 */
public class DesUtil {
    /**
     * This is the key factory algorithm name, and the full cipher transformation is given
     * separately in each method.
     */
    private static final String DES = "DES";
    private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Description 根据键值进行解密
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        // DES算法要求有一个可信任的随机数源
        SecureRandom sr = new SecureRandom();
        // 从原始密匙数据创建DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(key);
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
        // DESKeySpec uses only the first 8 key bytes, so a 16-byte key gives the same result as
        // its first half. A key shorter than 8 bytes throws.
        SecretKey securekey = keyFactory.generateSecret(dks);
        // Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

        // ECB needs no IV, so the random source is not used for one. With NoPadding, data whose
        // length is not a multiple of 8 makes doFinal throw IllegalBlockSizeException.
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
        // 真正开始解密操作
        return cipher.doFinal(data);
    }

    /**
     * Description 根据键值进行加密
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        SecureRandom sr = new SecureRandom();
        IvParameterSpec zeroIv = new IvParameterSpec(iv);

        // 从原始密匙数据创建一个DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(key);

        // 创建一个密匙工厂，然后用它把DESKeySpec对象转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
        // Same key handling as decrypt, so only the first 8 key bytes count.
        SecretKey securekey = keyFactory.generateSecret(dks);

        // Cipher对象实际完成加密操作
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

        // 初始化Cipher对象，设置为加密模式
        cipher.init(Cipher.ENCRYPT_MODE, securekey);

        // 真正开始加密操作
        return cipher.doFinal(data);


    }

    /**
     * A demo run that encrypts one fixed 16-byte value under one fixed 16-byte key and prints the
     * result as hex.
     */
    public static void main(String[] args) {

        byte[] ciphertext = new byte[0];
        String termKeyStr = "CC424B21C111A6D6";

        byte[] keyByte = ByteUtil.hexStr2Byte(termKeyStr);

        String cleartextStr = "6BAD86DECE5A617770AB7DD6C2A2B024";


        byte[] cleartext = ByteUtil.hexStr2Byte(cleartextStr);

        try {
            // Calls PBOC3DES.encryptBy3DesEcb, not this class's encrypt.
            ciphertext = PBOC3DES.encryptBy3DesEcb(keyByte, cleartext);

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the stack trace is printed and nothing else is output.
            return;
        }

        String byte2hex = Hex.toHexFromBytes(ciphertext);
        System.out.println("DES:" + byte2hex);
    }

}
