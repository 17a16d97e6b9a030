package com.sollanex.tkb.btjar.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBOC secure-messaging MAC with a double-length key, and 3DES ECB.
 */
public class PBOC3DES {

	/** The arguments are hex text. */
	public static final int HEX = 0;

	/**
	 * PBOC 3DES MAC: the data padded with 80 00.., chained with single DES under the left key
	 * from the initial vector, the last block then decrypted with the right key and encrypted with
	 * the left key again.
	 *
	 * @param init initial vector, 8 bytes (card challenge followed by zeros)
	 * @param data the command header and data
	 * @param key  16-byte key
	 * @param type {@link #HEX}
	 * @return the 8-byte MAC as hex text, or null when an argument is not usable
	 */
	public static String PBOC_3DES_MAC(String init, String data, String key, int type) {
		byte[] iv = ByteUtil.hexStr2Byte(init);
		byte[] in = ByteUtil.hexStr2Byte(data);
		byte[] k = ByteUtil.hexStr2Byte(key);
		if (iv == null || iv.length != 8 || in == null || k == null || k.length != 16) {
			return null;
		}
		try {
			byte[] padded = new byte[(in.length / 8 + 1) * 8];
			System.arraycopy(in, 0, padded, 0, in.length);
			padded[in.length] = (byte) 0x80;
			Cipher left = Cipher.getInstance("DES/ECB/NoPadding");
			left.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
			byte[] block = iv.clone();
			for (int i = 0; i < padded.length; i += 8) {
				for (int j = 0; j < 8; j++) {
					block[j] ^= padded[i + j];
				}
				block = left.doFinal(block);
			}
			Cipher right = Cipher.getInstance("DES/ECB/NoPadding");
			right.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 8, 8, "DES"));
			return ByteUtil.hexToStr(left.doFinal(right.doFinal(block)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 3DES ECB encryption of whole 8-byte blocks with a 16-byte key (K1 K2 K1).
	 */
	public static byte[] encryptBy3DesEcb(byte[] data, byte[] key) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
