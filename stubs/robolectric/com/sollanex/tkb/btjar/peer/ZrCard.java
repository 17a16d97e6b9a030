package com.sollanex.tkb.btjar.peer;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ZR reader's firmware and the card in its slot (a CPU gas card, SLE4442,
 * AT24C, AT88SC102 or AT88SC1608 memory card, plus an M1 card on the antenna). It answers one
 * reader frame [command, data...] with [command + 1, status word, data...], as the reader does
 * over BLE and SPP. Status 9000 is success; APDUs passed through with 6F get the card's reply
 * and SW after the reader's status.
 */
public class ZrCard {
	public static final int CPU = 1, AT102 = 2, SLE4442 = 3, AT24 = 4, AT1608 = 5;
	/** Line-protection key of the CPU card's files (update binary with MAC). */
	public static final String MAINTAIN_KEY = "00112233445566778899aabbccddeeff";
	public static final String CARD_NO = "2020000100001234";
	static final byte[] VERSION = {'Z', 'R', '1', '.', '0', '3'};

	public final int type;
	/** Main memory of the 4442, 24C and 102 cards, and the 1608 zones, configuration and keys. */
	public final byte[] memory = new byte[256];
	final byte[][] zones = new byte[8][256];
	final byte[] config = new byte[128];
	final byte[] psc = {(byte) 0xff, (byte) 0xff, (byte) 0xff};
	final byte[] securityCode = {(byte) 0xf0, (byte) 0xf0};
	final byte[][] zoneWriteKeys = new byte[8][];
	/** M1 card: 64 blocks; the last block of each sector holds key A (0-5) and key B (10-15). */
	public final byte[][] m1 = new byte[64][16];
	/** CPU card: binary files by short file id, balance in fen and the load transaction count. */
	public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	public int balance;
	int loadCount;

	private boolean pscOk, codeOk;
	private int zone, writeZone = -1, authSector = -1;
	private byte[] challenge;
	private byte[] loadKey = hex("0f0e0d0c0b0a09080706050403020100");
	private Integer pendingLoad;
	private final SecureRandom random = new SecureRandom();

	public ZrCard(int type) {
		this.type = type;
		for (int i = 0; i < 16; i++) {
			Arrays.fill(m1[i * 4 + 3], 0, 6, (byte) 0xff);
			Arrays.fill(m1[i * 4 + 3], 10, 16, (byte) 0xff);
		}
		byte[] f0a = new byte[64];
		System.arraycopy(hex(CARD_NO), 0, f0a, 0x0c, 8);
		files.put(0x0a, f0a);
		byte[] f15 = new byte[32];
		f15[8] = 0x01;
		files.put(0x15, f15);
		byte[] f08 = new byte[16];
		random.nextBytes(f08);
		files.put(0x08, f08);
	}

	/** Reader frame in, reader reply out; a frame outside the card's memory gets 6F00. */
	public synchronized byte[] handle(byte[] f) {
		try {
			return answer(f);
		} catch (RuntimeException e) {
			return sw(f[0] & 0xff, 0x6f00);
		}
	}

	private byte[] answer(byte[] f) {
		int cmd = f[0] & 0xff;
		switch (cmd) {
			case 0x62:
				return type == CPU ? ok(cmd, hex("3b6900ff4a50b0")) : sw(cmd, 0x6e81);
			case 0x63:
				pscOk = codeOk = false;
				return ok(cmd, new byte[]{(byte) type});
			case 0x6e:
				return ok(cmd, null);
			case 0x6f:
				return ok(cmd, apdu(Arrays.copyOfRange(f, 1, f.length)));
			case 0x73:
				return ok(cmd, VERSION);
			case 0x30:
			case 0x22: // a read past the card's end gets the bytes up to it
				return ok(cmd, Arrays.copyOfRange(memory, f[1] & 0xff, Math.min(memory.length, (f[1] & 0xff) + (f[2] & 0xff))));
			case 0x33:
				pscOk = Arrays.equals(psc, Arrays.copyOfRange(f, 1, f.length));
				return pscOk ? ok(cmd, null) : sw(cmd, 0x6e33);
			case 0x38:
				if (!pscOk) return sw(cmd, 0x6982);
				System.arraycopy(f, 3, memory, f[1] & 0xff, f[2] & 0xff);
				return ok(cmd, null);
			case 0x21:
				System.arraycopy(f, 3, memory, f[1] & 0xff, f[2] & 0xff);
				return ok(cmd, null);
			case 0x32:
				if (!pscOk) return sw(cmd, 0x6982);
				System.arraycopy(f, 1, psc, 0, 3);
				return ok(cmd, null);
			case 0x13:
				codeOk = Arrays.equals(securityCode, Arrays.copyOfRange(f, 1, f.length));
				return codeOk ? ok(cmd, null) : sw(cmd, 0x6e33);
			case 0x14:
				if (!codeOk) return sw(cmd, 0x6982);
				System.arraycopy(f, 1, securityCode, 0, 2);
				return ok(cmd, null);
			case 0x18:
				return ok(cmd, Arrays.copyOfRange(config, f[2] & 0xff, config.length));
			case 0x1a:
				zone = f[1] & 7;
				return ok(cmd, null);
			case 0x16:
				return ok(cmd, Arrays.copyOfRange(zones[zone], f[1] & 0xff, (f[1] & 0xff) + (f[2] & 0xff)));
			case 0x19:
				writeZone = Arrays.equals(zoneWriteKeys[f[2] & 7], Arrays.copyOfRange(f, 3, f.length)) ? f[2] & 7 : -1;
				return writeZone >= 0 ? ok(cmd, null) : sw(cmd, 0x6e33);
			case 0x17:
				if (writeZone != zone) return sw(cmd, 0x6982);
				System.arraycopy(f, 3, zones[zone], f[1] & 0xff, f[2] & 0xff);
				return ok(cmd, null);
			case 0xb0: {
				byte[] trailer = m1[(f[1] & 0x3c) + 3];
				int from = (f[2] == 0 || f[2] == 0x60) ? 0 : 10;
				authSector = Arrays.equals(Arrays.copyOfRange(trailer, from, from + 6), Arrays.copyOfRange(f, 3, 9)) ? (f[1] & 0x3f) / 4 : -1;
				return authSector >= 0 ? ok(cmd, null) : sw(cmd, 0x6300);
			}
			case 0xb1:
				return (f[1] & 0x3f) / 4 == authSector ? ok(cmd, m1[f[1] & 0x3f]) : sw(cmd, 0x6982);
			case 0xb2:
				if ((f[1] & 0x3f) / 4 != authSector) return sw(cmd, 0x6982);
				System.arraycopy(f, 2, m1[f[1] & 0x3f], 0, 16);
				return ok(cmd, null);
			default:
				return sw(cmd, 0x6d00);
		}
	}

	/** The 1608 write key of a zone, before a write there. */
	public void setZoneWriteKey(int zone, byte[] key) {
		zoneWriteKeys[zone] = key;
	}

	/** CPU card: APDU in, data and SW out. */
	private byte[] apdu(byte[] a) {
		int ins = a[1] & 0xff;
		if (a[0] == 0x00 && ins == 0xa4) {
			return Arrays.equals(Arrays.copyOfRange(a, 5, 7), hex("df01")) ? hex("9000") : hex("6a82");
		} else if (a[0] == 0x00 && ins == 0x20) {
			return Arrays.equals(Arrays.copyOfRange(a, 5, 7), hex("1234")) ? hex("9000") : hex("63c2");
		} else if (a[0] == 0x00 && ins == 0xb0) {
			byte[] file = files.get(a[2] & 0x1f);
			int off = a[3] & 0xff, len = a[4] & 0xff;
			if (file == null) return hex("6a82");
			if (off + len > file.length) return hex("6b00");
			return cat(Arrays.copyOfRange(file, off, off + len), hex("9000"));
		} else if (ins == 0x5c) {
			return cat(int4(balance), hex("9000"));
		} else if (ins == 0x84) {
			challenge = new byte[a[4] & 0xff];
			random.nextBytes(challenge);
			return cat(challenge, hex("9000"));
		} else if (ins == 0x88) {
			return cat(des3(hex(MAINTAIN_KEY), Arrays.copyOfRange(a, 5, 13)), hex("9000"));
		} else if (ins == 0x50) {
			// initialize for load: old balance, count, key version, algorithm, random, MAC1
			pendingLoad = (int) (int4(a, 6) & 0xffffffffL);
			byte[] rnd = new byte[4];
			random.nextBytes(rnd);
			byte[] count = {(byte) (loadCount >> 8), (byte) loadCount};
			byte[] sk = des3(loadKey, cat(rnd, count, hex("8000")));
			byte[] mac1 = mac(sk, new byte[8], cat(int4(balance), Arrays.copyOfRange(a, 6, 10), new byte[]{2}, Arrays.copyOfRange(a, 10, 16)), false);
			return cat(int4(balance), count, hex("0101"), rnd, Arrays.copyOf(mac1, 4), hex("9000"));
		} else if (ins == 0x52) {
			if (pendingLoad == null) return hex("6985");
			balance += pendingLoad;
			pendingLoad = null;
			loadCount++;
			return cat(Arrays.copyOf(des3(loadKey, cat(int4(balance), int4(loadCount))), 4), hex("9000"));
		} else if (a[0] == 0x04 && ins == 0xd6) {
			// update binary with a MAC over the header and data, under the card's challenge
			int len = (a[4] & 0xff) - 4;
			if (challenge == null) return hex("6984");
			byte[] iv = Arrays.copyOf(challenge, 8);
			challenge = null;
			byte[] expected = mac(hex(MAINTAIN_KEY), iv, Arrays.copyOfRange(a, 0, 5 + len), true);
			if (!Arrays.equals(Arrays.copyOf(expected, 4), Arrays.copyOfRange(a, 5 + len, 9 + len))) return hex("6988");
			byte[] file = files.get(a[2] & 0x1f);
			if ((a[3] & 0xff) + len > file.length) return hex("6b00");
			System.arraycopy(a, 5, file, a[3] & 0xff, len);
			return hex("9000");
		}
		return hex("6d00");
	}

	private static byte[] ok(int cmd, byte[] data) {
		return cat(new byte[]{(byte) (cmd + 1), (byte) 0x90, 0}, data == null ? new byte[0] : data);
	}

	private static byte[] sw(int cmd, int sw) {
		return new byte[]{(byte) (cmd + 1), (byte) (sw >> 8), (byte) sw};
	}

	/** ISO 9797-1 MAC: 80-padded, DES-CBC under the left key; with triple, the retail ending. */
	static byte[] mac(byte[] key, byte[] iv, byte[] data, boolean triple) {
		byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		padded[data.length] = (byte) 0x80;
		byte[] block = iv.clone();
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) block[j] ^= padded[i + j];
			block = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), block);
		}
		if (!triple) return block;
		block = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), block);
		return des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), block);
	}

	static byte[] des3(byte[] key16, byte[] data) {
		byte[] out = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key16, 8), data);
		out = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key16, 8, 16), out);
		return des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key16, 8), out);
	}

	private static byte[] des(int mode, byte[] key8, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key8, "DES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] int4(int v) {
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static long int4(byte[] b, int off) {
		return ((b[off] & 0xffL) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static byte[] cat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			byte[] n = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, n, out.length, p.length);
			out = n;
		}
		return out;
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
