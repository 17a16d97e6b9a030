// Stand-in for the PIN entry device (PED) of the vendor's A90 SDK. Keys written are kept by set and
// index. A PIN request runs on its own thread: it takes the next PIN the device side typed
// (typePin) or a cancel (pressCancel), reports each digit, and ends with onEnter (the ISO 9564
// format 0 PIN block of the PIN and the PAN, in clear: this stand-in holds no cipher for it),
// onError (a length the request does not allow), onCancle or onTimerOut.
package com.melmerio.trans.api;

import android.os.RemoteException;

import com.melmerio.transex.ped.IGetPinResultListenner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PedApi {
	public static final int ERR_PIN_LENGTH = -2;
	private static final String CANCEL = "cancel";
	private static final BlockingQueue<String> keyboard = new LinkedBlockingQueue<>();
	private static final Map<String, byte[]> keys = new HashMap<>();
	private static int boardStyle;
	private static boolean boardFixed;

	/** Device side: the user types a PIN and presses enter. */
	public static void typePin(String digits) {
		keyboard.add(digits);
	}

	public static void pressCancel() {
		keyboard.add(CANCEL);
	}

	/** Device side: the key stored in a set at an index, or null. */
	public static synchronized byte[] storedKey(int keySet, int keyIndex) {
		return keys.get(keySet + "/" + keyIndex);
	}

	public static synchronized int PEDSetPinBoardStyle_Api(int style) {
		boardStyle = style;
		return 0;
	}

	/** true keeps the digit keys in place instead of shuffling them. */
	public static synchronized void setPinBoardFixed(boolean fixed) {
		boardFixed = fixed;
	}

	public static synchronized int PEDWriteKey_Api(int keySet, int keyIndex, byte[] key, int parentIndex, int usage, byte[] ctl) {
		if (key == null || key.length == 0) {
			return -1;
		}
		keys.put(keySet + "/" + keyIndex, key.clone());
		return 0;
	}

	/** pinLens lists the allowed PIN lengths (0 allows an empty PIN); timeoutS is in seconds. */
	public static int PEDGetPwd_Api(final String title, final byte[] pan, final byte[] pinLens, int mode,
			final int timeoutS, int keyIndex, final IGetPinResultListenner listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String pin = keyboard.poll(timeoutS, TimeUnit.SECONDS);
					if (pin == null) {
						listener.onTimerOut();
					} else if (pin.equals(CANCEL)) {
						listener.onCancle();
					} else {
						for (int i = 1; i <= pin.length(); i++) {
							listener.onClick(i);
						}
						if (allowed(pinLens, pin.length())) {
							listener.onEnter(pinBlock(pin, new String(pan)));
						} else {
							listener.onError(ERR_PIN_LENGTH, "PIN length " + pin.length() + " not allowed");
						}
					}
				} catch (RemoteException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, "ped-" + title).start();
		return 0;
	}

	private static boolean allowed(byte[] pinLens, int len) {
		for (byte b : pinLens) {
			if (b == len) {
				return true;
			}
		}
		return false;
	}

	/** Format 0: (0, length, PIN, F padding) XOR (0000, 12 PAN digits left of the check digit). */
	static byte[] pinBlock(String pin, String pan) {
		String p = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String a = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (Integer.parseInt(p.substring(2 * i, 2 * i + 2), 16) ^ Integer.parseInt(a.substring(2 * i, 2 * i + 2), 16));
		}
		return block;
	}
}
