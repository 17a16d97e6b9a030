/*
 * Provides DES and triple-DES helpers: three MACs, triple-DES encryption and decryption in CBC or
 * ECB mode, block padding, XOR and random bytes. Each MAC pads the input to whole 8-byte blocks
 * and XORs each block into a running value. That value is then DES-encrypted under the first 8 key
 * bytes, and two of the MACs finish by decrypting with the next 8 key bytes and encrypting again
 * with the first. The cipher helpers catch exceptions from the cipher calls, print them and return
 * null.
 */
package com.sollanex.tkb.btjar.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES3Utils
{
	private static final int MAC_SIZE = 8;
	
	/**
	 * One generator is shared by all getRandom calls, and SecureRandom may be used from several
	 * threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * sessionKey needs at least 16 bytes and source at least lenS bytes. For example, lenS = 13 is
	 * zero-padded to 16 and chained as two blocks, while lenS = 16 is chained as two blocks with
	 * no padding added.
	 */
	public static byte[] Ansi919X_Get_MAC(byte[] source,int lenS,byte[] sessionKey,int lenSK)
	{
		byte[] key1 = new byte[8];
		byte[] key2 =new byte[8];
		System.arraycopy(sessionKey, 0, key1, 0, 8);
		System.arraycopy(sessionKey, 8, key2, 0, 8);
		
		byte[] mac = new byte[8];
		byte[] temp= new byte[8];
		int padsize ;
		if(lenS%MAC_SIZE!=0)
			padsize = (lenS/MAC_SIZE+1)*MAC_SIZE;
		else {
			padsize = lenS;
		}
		
		
		byte[] paddata = new byte[padsize];
		Arrays.fill(paddata, (byte)0x00);
		byte[] desKey = new byte[8];
		System.arraycopy(key1, 0, desKey, 0, 8);
		System.arraycopy(source, 0, paddata, 0, lenS);
		
		Arrays.fill(mac, (byte)0x00);
		
		int loopNum = paddata.length/8;
		int index=0;
		
		for(int i=0;i<loopNum;i++)
		{
			System.arraycopy(paddata, index, temp, 0, MAC_SIZE);
			// This XOR with the previous result links the blocks; the first block meets the
			// zero-filled mac, which acts as an all-zero IV.
			byte[] orValue = xor(temp, 0, mac, 0, MAC_SIZE);
			
			// The plain DES transformation may add a padding block to its output. Only the first 8
			// bytes, the encrypted block itself, are kept.
			byte[] encryData = sdes_encryptMode(desKey, orValue);
			System.arraycopy(encryData, 0, mac, 0, MAC_SIZE);
			index = index + MAC_SIZE;
		}
		// Decrypting with the second key half and then encrypting with the first makes the MAC
		// depend on all 16 key bytes.
		byte[] xcksum = sdes_decryptMode(key2, mac);
		System.arraycopy(xcksum, 0, mac, 0, MAC_SIZE);
		
		xcksum = sdes_encryptMode(desKey, mac);
		System.arraycopy(xcksum, 0, mac, 0, MAC_SIZE);
		return mac;
	}
	
	/**
	 * Uses the same zero padding and chaining as Ansi919X_Get_MAC but skips the final decrypt and
	 * encrypt steps. Only the first 8 bytes of sessionKey are used, and the result is the last
	 * chained block.
	 */
	public static byte[] Ansi99X_Get_MAC(byte[] source,int lenS,byte[] sessionKey,int lenSK)
	{
		byte[] mac = new byte[8];
		byte[] temp= new byte[8];
		int padsize ;
		if(lenS%MAC_SIZE!=0)
			padsize = (lenS/MAC_SIZE+1)*MAC_SIZE;
		else {
			padsize = lenS;
		}
		
		
		byte[] paddata = new byte[padsize];
		Arrays.fill(paddata, (byte)0x00);
		byte[] desKey = new byte[8];
		System.arraycopy(sessionKey, 0, desKey, 0, 8);
		System.arraycopy(source, 0, paddata, 0, lenS);
		
		Arrays.fill(mac, (byte)0x00);
		
		int loopNum = paddata.length/8;
		int index=0;
		for(int i=0;i<loopNum;i++)
		{
			System.arraycopy(paddata, index, temp, 0, MAC_SIZE);
			byte[] orValue = xor(temp, 0, mac, 0, MAC_SIZE);
			
			byte[] encryData = sdes_encryptMode(desKey, orValue);
			System.arraycopy(encryData, 0, mac, 0, MAC_SIZE);
			index = index + MAC_SIZE;
		}
		return mac;
	}
	
	/**
	 * Always adds padding, 0x80 followed by zeros, and adds a full block when lenS is a multiple
	 * of 8. For example, lenS = 13 gives padsize 16 with 0x80 at index 13, and lenS = 16 gives
	 * padsize 24 with 0x80 at index 16.
	 */
	public static byte[] PBOC_DES_MAC(byte[] source,int lenS,byte[] sessionkey,int lenSK)
	{
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		
		System.arraycopy(sessionkey, 0, key1, 0, 8);
		System.arraycopy(sessionkey, 8, key2, 0, 8);
		
		byte[] mac = new byte[8];
		byte[] temp = new byte[8];
		
		int flen = lenS%8;
		int padsize = (lenS/8+1)*8;
		
		byte[] paddata = new byte[padsize];
		
		Arrays.fill(paddata, (byte)0x00);
		
		// padsize-8+flen equals lenS, so the source copy below fills only indices 0 to lenS-1 and
		// never overwrites this marker.
		paddata[padsize-8+flen]= (byte)0x80;
		
		byte[] desKey = new byte[8];
		System.arraycopy(key1, 0, desKey, 0, 8);
		
		System.arraycopy(source, 0, paddata, 0, lenS);
		
		Arrays.fill(mac, (byte)0x00);
		
		int loopNum = paddata.length/8;
		int index=0;
		for(int i=0;i<loopNum;i++)
		{
			System.arraycopy(paddata, index, temp, 0, MAC_SIZE);
			byte[] orValue = xor(temp, 0, mac, 0, MAC_SIZE);
			
			byte[] encryData = sdes_encryptMode(desKey, orValue);
			System.arraycopy(encryData, 0, mac, 0, MAC_SIZE);
			index = index + MAC_SIZE;
		}
		byte[] xcksum = sdes_decryptMode(key2, mac);
		System.arraycopy(xcksum, 0, mac, 0, MAC_SIZE);
		
		xcksum = sdes_encryptMode(desKey, mac);
		System.arraycopy(xcksum, 0, mac, 0, MAC_SIZE);
		return mac;
	}
	
	/**
	 * Always adds 1 to 8 bytes: length 13 becomes 16 and length 16 becomes 24. Type 2 fills each
	 * added byte with the number of bytes added, for example three bytes of 0x03 for length 13.
	 * Any other type keeps the zeros of the new array.
	 */
	private static byte[] XPPad(int padType,byte[] source,int length)
	{
		
		int ls = length&7;
		int padsize = (length+8-ls);
		byte[] paddata = new byte[padsize];
		System.arraycopy(source, 0, paddata, 0, length);
		
		//以00补齐
		if(padType == 0)
		{
			Arrays.fill(paddata, length, padsize, (byte)0x00);
		}
		else if(padType == 1)//以80、00的方式补齐
		{
			paddata[length] = (byte)0x80;
			Arrays.fill(paddata, length+1, padsize,(byte)0x00);
		}else if(padType == 2)
		{
			Arrays.fill(paddata, length,padsize,(byte)(8-ls));
		}
			
		return paddata;
	}
	
	public static byte[] getRandom(int len)
	{
		byte[] b = new byte[len];
		RANDOM.nextBytes(b);
		return b;
	}
	
	
	/**
	 * Decrypts exactly one block, using only the first 8 bytes of cryData and no padding, so a
	 * successful result is 8 bytes.
	 */
	public static byte[] sdes_decryptMode(byte[] key,byte[] cryData)
	{
		byte[] disdata = new byte[8];
		System.arraycopy(cryData, 0, disdata, 0, 8);
		try {
			SecretKeySpec deskey = new SecretKeySpec(key,"DES/ECB/NoPadding");
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deskey);
            return cipher.doFinal(disdata);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Encrypts all of cryData with the provider's default DES transformation, so the output length
	 * follows that default padding. The MAC methods keep only the first 8 bytes.
	 */
	public static byte[] sdes_encryptMode(byte[] key,byte[] cryData)
	{
		try {
			SecretKeySpec deskey = new SecretKeySpec(key,"DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
            return cipher.doFinal(cryData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A sessionMode of 0 selects CBC with Ivs as the IV, and any other value selects ECB and
	 * ignores Ivs. With no padding, cryData must be whole 8-byte blocks or null is returned;
	 * padding added during encryption stays in the output.
	 */
	public static byte[] tdes_decryptMode(int sessionMode,byte[] sk,int sk_len,
			byte[] cryData,int lenD,byte[] Ivs)
	{
		if(sk_len!=16 && sk_len!=24)
		{
			return null;
		}
		// 24-byte key built as K1 K2 K1 from the first 16 bytes
		byte[] key = new byte[24];
		System.arraycopy(sk, 0, key, 0, 16);
		System.arraycopy(sk, 0, key, 16, 8);
		
		String algorithm_mode = "DESede";
		if(sessionMode==0)
		{
			algorithm_mode = algorithm_mode + "/CBC";
		}
		else
		{
			algorithm_mode = algorithm_mode + "/ECB";
		}
		algorithm_mode = algorithm_mode + "/NoPadding";
		try {
			SecretKeySpec deskey = new SecretKeySpec(key,algorithm_mode);
			Cipher cipher = Cipher.getInstance(algorithm_mode);
			
			if(sessionMode==0)
			{
				IvParameterSpec param_iv = new IvParameterSpec(Ivs);
				cipher.init(Cipher.DECRYPT_MODE, deskey,param_iv);
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, deskey);
			}
            return cipher.doFinal(cryData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The IV object is built before the key check and outside the try, so ivs must be non-null
	 * even for ECB. XPPad always pads the data first, so lenD = 16 yields 24 bytes of ciphertext.
	 */
	public static byte[] tdes_encryptMode(int sessionMode,int padMode,byte[] sk,int sk_len,
			byte[] plainData,int lenD,byte[] ivs)
	{
		IvParameterSpec param_iv = new IvParameterSpec(ivs);
		if(sk_len!=16 && sk_len!=24)
		{
			return null;
		}
		// 24-byte key built as K1 K2 K1 from the first 16 bytes
		byte[] key = new byte[24];
		System.arraycopy(sk, 0, key, 0, 16);
		System.arraycopy(sk, 0, key, 16, 8);
		
		String algorithm_mode = "DESede";
		if(sessionMode==0)
		{
			algorithm_mode = algorithm_mode + "/CBC";
		}
		else
		{
			algorithm_mode = algorithm_mode + "/ECB";
		}
		algorithm_mode = algorithm_mode + "/NoPadding";
		
		//填充
		byte[] padData = XPPad(padMode,plainData,lenD);
		
		try {
			SecretKeySpec deskey = new SecretKeySpec(key,algorithm_mode);
			Cipher cipher = Cipher.getInstance(algorithm_mode);
			if(sessionMode==0)
			{
				cipher.init(Cipher.ENCRYPT_MODE, deskey,param_iv);
			}
			else
			{
				cipher.init(Cipher.ENCRYPT_MODE, deskey);
			}
            return cipher.doFinal(padData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns a new array and leaves both inputs as they are. Each input must hold len bytes from
	 * its offset, or an index exception is thrown.
	 */
	public static byte[] xor(byte[] oneByte,int o1,byte[] towByte,int o2,int len)
	{
		byte[] res = new byte[len];
		for(int i=0;i<len;i++)
		{
			res[i] = (byte)(oneByte[i+o1]^towByte[i+o2]);
		}
		return res;
	}
}
