// Stand-in for the JNI library of the vendor's A90 SDK (com.melmerio.trans.api.jni.JFun): the
// terminal's second display and LEDs (Scr*, Led*) and the external PIN pad (PP*). The display
// keeps 8 text lines; the PIN pad keeps its keys, serial number and version records, ciphers with
// DES / triple DES (8-, 16- or 24-byte keys) and takes its PIN from the device side (typePin).
// Results: 0 on success, non-zero on failure.
package com.melmerio.trans.api.jni;

import com.melmerio.utils.CommonConvert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class JFun {
	public static final int ERR_PARAM = 1, ERR_NO_KEY = 2, ERR_NO_PIN = 3, ERR_POWER = 4;
	public static final String PINPAD_APPVER = "V10PA0016100100";
	private static final String[] screen = new String[8];
	private static final boolean[] leds = new boolean[8];
	private static final Map<String, String> screenSet = new HashMap<>();
	private static final Map<String, byte[]> ppKeys = new HashMap<>();
	private static int backlight, font, gray, bkColor, frontColor;
	private static boolean ppPower;
	private static byte[] ppSn = "PP00000001".getBytes();
	private static String ppDisplay = "";
	private static String typedPin;

	static {
		Arrays.fill(screen, "");
	}

	/** Device side: the text on line n of the second display. */
	public static synchronized String screenLine(int n) {
		return screen[n];
	}

	public static synchronized boolean ledOn(int id) {
		return leds[id];
	}

	/** Device side: the PIN the user types on the PIN pad (null: nothing typed). */
	public static synchronized void typePin(String pin) {
		typedPin = pin;
	}

	public static synchronized String ppDisplay() {
		return ppDisplay;
	}

	private static String cString(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return CommonConvert.BytesToString(Arrays.copyOf(b, n));
	}

	public static synchronized int LedLightOnEx_jni(int id) {
		if (id < 0 || id >= leds.length) {
			return ERR_PARAM;
		}
		leds[id] = true;
		return 0;
	}

	public static synchronized int LedLightOffEx_jni(int id) {
		if (id < 0 || id >= leds.length) {
			return ERR_PARAM;
		}
		leds[id] = false;
		return 0;
	}

	public static synchronized void ScrBackLightEx_jni(int light) {
		backlight = light;
	}

	/** Clears lineMode lines from lineNum on. */
	public static synchronized void ScrClrLineEx_jni(int lineNum, int lineMode) {
		for (int i = lineNum; i < Math.min(screen.length, lineNum + Math.max(1, lineMode)); i++) {
			screen[i] = "";
		}
	}

	public static synchronized void ScrClsEx_jni() {
		Arrays.fill(screen, "");
	}

	/** Writes the NUL-terminated text at a column of a line, replacing what was there from that column. */
	public static synchronized void ScrDispEx_jni(int line, int column, byte[] text, int height) {
		if (line < 0 || line >= screen.length) {
			return;
		}
		String old = screen[line];
		while (old.length() < column) {
			old += " ";
		}
		screen[line] = old.substring(0, column) + cString(text);
	}

	public static synchronized int ScrDispSetEx_jni(int mode, byte[] property, byte[] value) {
		screenSet.put(cString(property), cString(value));
		return 0;
	}

	public static synchronized void ScrFontSetEx_jni(int f) {
		font = f;
	}

	public static synchronized void ScrFrameSetColorEx_jni(int bk, int front, int pixel) {
		bkColor = bk;
		frontColor = front;
	}

	public static synchronized void ScrGrayEx_jni(int g) {
		gray = g;
	}

	public static synchronized void PPPowerOn_jni() {
		ppPower = true;
	}

	public static synchronized void PPPowerOff_jni() {
		ppPower = false;
	}

	public static synchronized void PPScrCls_jni() {
		ppDisplay = "";
	}

	/** Shows an amount of len ASCII digits in cents on the PIN pad. */
	public static synchronized int PPDisAmt_jni(byte[] amount, int len) {
		byte[] disp = new byte[32];
		int r = CoveDispAmt(Arrays.copyOf(amount, len), disp);
		if (r > 0) {
			ppDisplay = new String(disp, 0, r);
		}
		return r > 0 ? 0 : ERR_PARAM;
	}

	/** "000000012345" gives "123.45"; returns the length written or -1 for a non-digit. */
	public static int CoveDispAmt(byte[] amount, byte[] dispAmount) {
		String digits = cString(amount);
		if (!digits.matches("[0-9]+")) {
			return -1;
		}
		long cents = Long.parseLong(digits);
		byte[] text = String.format("%d.%02d", cents / 100, cents % 100).getBytes();
		System.arraycopy(text, 0, dispAmount, 0, text.length);
		return text.length;
	}

	private static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			byte[] k = key.length == 8 ? key : key.length == 16 ? Arrays.copyOf(key, 24) : key;
			if (key.length == 16) {
				System.arraycopy(key, 0, k, 16, 8);
			}
			String alg = key.length == 8 ? "DES" : "DESede";
			Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
			return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		} catch (Exception e) {
			return null;
		}
	}

	private static int store(String name, byte[] key, int len) {
		if (key == null || (len != 8 && len != 16 && len != 24) || key.length < len) {
			return ERR_PARAM;
		}
		ppKeys.put(name, Arrays.copyOf(key, len));
		return 0;
	}

	public static synchronized int PPWriteMKey_jni(int index, int keyLen, byte[] key) {
		return store("mk" + index, key, keyLen);
	}

	/** The work key arrives enciphered under master key slot; it is stored deciphered. */
	public static synchronized int PPWriteWKey_jni(int keyId, int keyLen, int slot, byte[] key) {
		byte[] mk = ppKeys.get("mk" + slot);
		if (mk == null) {
			return ERR_NO_KEY;
		}
		if (key == null || key.length < keyLen) {
			return ERR_PARAM;
		}
		byte[] clear = des(mk, Arrays.copyOf(key, keyLen), false);
		return clear == null ? ERR_PARAM : store("wk" + keyId, clear, keyLen);
	}

	/** Stores a key; a check value, when given, must be the first 4 bytes of 8 zero bytes enciphered. */
	public static synchronized int PPWriteKey_jni(int mode, int keyIndex, byte[] key, int keyLen, int keyType, byte[] check) {
		if (check != null && key != null && key.length >= keyLen) {
			byte[] kcv = des(Arrays.copyOf(key, keyLen), new byte[8], true);
			if (kcv == null || !Arrays.equals(Arrays.copyOf(kcv, 4), Arrays.copyOf(check, 4))) {
				return ERR_PARAM;
			}
		}
		return store((keyType == 0 ? "mk" : "wk") + keyIndex, key, keyLen);
	}

	public static synchronized int PPWriteIcBcKey_jni(byte[] key, int mode, int mainKeyIndex, int keyType, int hardware, int keyLen, byte[] uniDmk) {
		return store("ic" + mainKeyIndex + "/" + keyType, key, keyLen);
	}

	/** mode 1 enciphers, 0 deciphers InputLen bytes with work key keyId. */
	public static synchronized int PPDes_jni(int mode, int keyId, int mkType, byte[] input, int inputLen, byte[] output) {
		byte[] k = ppKeys.get("wk" + keyId);
		if (k == null) {
			return ERR_NO_KEY;
		}
		byte[] r = des(k, Arrays.copyOf(input, inputLen), mode == 1);
		System.arraycopy(r, 0, output, 0, r.length);
		return 0;
	}

	/** CBC MAC (ISO 9797-1 method 1, zero padded) of the data with work key keyIdx; 8 bytes out. */
	public static synchronized int PPMac_jni(int mode, int keyIdx, byte[] in, int inLen, byte[] outMac, int macType) {
		byte[] k = ppKeys.get("wk" + keyIdx);
		if (k == null) {
			return ERR_NO_KEY;
		}
		byte[] chain = new byte[8];
		byte[] data = Arrays.copyOf(in, (inLen + 7) / 8 * 8);
		Arrays.fill(data, inLen, data.length, (byte) 0);
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				chain[j] ^= data[i + j];
			}
			chain = des(k, chain, true);
		}
		System.arraycopy(chain, 0, outMac, 0, 8);
		return 0;
	}

	private static byte[] pinField(String pin, int control) {
		String f = (Integer.toHexString(control) + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		return CommonConvert.hexStringToByte(f);
	}

	/** The typed PIN as a format 0 block with the card number, enciphered with work key workKey[0]. */
	public static synchronized int PPGetPwd_jni(int mode, int timeoutMs, int pwdType, byte[] workKey, byte[] cardNo, int amtNibbles) {
		if (!ppPower || typedPin == null) {
			return !ppPower ? ERR_POWER : ERR_NO_PIN;
		}
		byte[] k = ppKeys.get("wk" + workKey[0]);
		if (k == null) {
			return ERR_NO_KEY;
		}
		String pan = cString(cardNo);
		byte[] block = pinField(typedPin, 0);
		byte[] a = CommonConvert.hexStringToByte("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= a[i];
		}
		System.arraycopy(des(k, block, true), 0, workKey, 0, 8);
		typedPin = null;
		return 0;
	}

	/** Gets the pad ready for a PIN: it must be powered and hold the work key. */
	public static synchronized int PPPreGetPwd_jni(byte[] workKey, byte amtNibbles, byte[] cardNo, byte pwdType) {
		return !ppPower ? ERR_POWER : ppKeys.containsKey("wk" + workKey[0]) ? 0 : ERR_NO_KEY;
	}

	/** The typed PIN as an EMV offline (format 2, clear) PIN block. */
	public static synchronized int PPGetExpress_jni(byte[] pinBlock) {
		if (typedPin == null) {
			return ERR_NO_PIN;
		}
		System.arraycopy(pinField(typedPin, 2), 0, pinBlock, 0, 8);
		typedPin = null;
		return 0;
	}

	public static synchronized int PPSetBaude_jni(int port) {
		return port >= 0 ? 0 : ERR_PARAM;
	}

	/** Records of a 20-byte name, a length byte and the value; count gets their number, low byte first. */
	public static synchronized int PPGetVersion_jni(byte[] records, byte[] count) {
		String[][] values = {{"PINPAD_APPVER", PINPAD_APPVER}, {"PINPAD_SN", cString(ppSn)}};
		int j = 0;
		for (String[] v : values) {
			byte[] name = v[0].getBytes(), value = v[1].getBytes();
			System.arraycopy(name, 0, records, j, name.length);
			j += 20;
			records[j++] = (byte) value.length;
			System.arraycopy(value, 0, records, j, value.length);
			j += value.length;
		}
		C.int2lArry(count, values.length);
		return 0;
	}

	public static synchronized int PPSavePinPadSn_jni(byte[] sn) {
		ppSn = Arrays.copyOf(sn, Math.min(sn.length, 32));
		return 0;
	}

	public static synchronized int PPReadPinPadSn_jni(byte[] sn) {
		int n = Math.min(sn.length, ppSn.length);
		System.arraycopy(ppSn, 0, sn, 0, n);
		return 0;
	}
}
