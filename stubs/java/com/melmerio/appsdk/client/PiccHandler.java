// Stand-in for the contactless (PICC) handler of the vendor's A90 SDK service. The device side
// (present/remove) puts a card in the field: a Mifare Classic 1K memory (64 blocks of 16 bytes,
// key A and key B in each sector trailer) that also answers a few ISO 7816 commands (SELECT by
// name, GET CHALLENGE). Results: 0 on success, non-zero on failure.
package com.melmerio.appsdk.client;

import android.os.RemoteException;

import com.melmerio.appsdk.api.struct.Apdu;

import java.security.SecureRandom;
import java.util.Arrays;

public class PiccHandler {
	public static final int ERR_NOT_OPEN = 1, ERR_NO_CARD = 2, ERR_AUTH = 3, ERR_PARAM = 4;
	private boolean open;
	private Card card;
	private int authSector = -1;

	public static class Card {
		final byte[] uid;
		final byte[][] blocks = new byte[64][16];
		final String[] aids;

		/** A card with the given UID, all keys FF..FF and the listed application names. */
		public Card(byte[] uid, String... aids) {
			this.uid = uid.clone();
			this.aids = aids;
			for (int s = 0; s < 16; s++) {
				byte[] trailer = blocks[s * 4 + 3];
				Arrays.fill(trailer, (byte) 0xFF);
				trailer[6] = (byte) 0xFF;
				trailer[7] = 0x07;
				trailer[8] = (byte) 0x80;
				trailer[9] = 0x69;
			}
			System.arraycopy(uid, 0, blocks[0], 0, Math.min(uid.length, 16));
		}
	}

	/** Device side: a card enters the field. */
	public synchronized void present(Card c) {
		card = c;
		authSector = -1;
	}

	public synchronized void remove() {
		card = null;
		authSector = -1;
	}

	private int ready() {
		return !open ? ERR_NOT_OPEN : card == null ? ERR_NO_CARD : 0;
	}

	public synchronized int PiccOpen_Api() throws RemoteException {
		open = true;
		return 0;
	}

	public synchronized int PiccClose_Api() throws RemoteException {
		open = false;
		authSector = -1;
		return 0;
	}

	/** Polls the field: cardType[0] gets 'M' and serialNo gets the UID length and the UID. */
	public synchronized int PiccCheck_Api(int mode, byte[] cardType, byte[] serialNo) throws RemoteException {
		int r = ready();
		if (r == 0) {
			cardType[0] = 'M';
			serialNo[0] = (byte) card.uid.length;
			System.arraycopy(card.uid, 0, serialNo, 1, card.uid.length);
		}
		return r;
	}

	public synchronized int PiccGetCardInfo_Api(byte[] cardMode, byte[] atqa, byte[] uidLen, byte[] uid) throws RemoteException {
		int r = ready();
		if (r == 0) {
			cardMode[0] = 'A';
			atqa[0] = 0x04;
			atqa[1] = 0x00;
			uidLen[0] = (byte) card.uid.length;
			System.arraycopy(card.uid, 0, uid, 0, card.uid.length);
		}
		return r;
	}

	public synchronized int PiccHalt_Api() throws RemoteException {
		authSector = -1;
		return ready();
	}

	/** 0 once the card has left the field. */
	public synchronized int PiccRemove_Api() throws RemoteException {
		return card == null ? 0 : ERR_PARAM;
	}

	public synchronized int PiccRest_Api(int cardMode, byte[] tagType) throws RemoteException {
		authSector = -1;
		int r = ready();
		if (r == 0 && tagType != null && tagType.length > 0) {
			tagType[0] = 'M';
		}
		return r;
	}

	/** keyMode 'A' (0x60 or 0) uses key A of the sector, anything else key B. */
	public synchronized int M1Authority_Api(int keyMode, int sector, byte[] key) throws RemoteException {
		int r = ready();
		if (r != 0 || sector < 0 || sector > 15) {
			return r != 0 ? r : ERR_PARAM;
		}
		byte[] trailer = card.blocks[sector * 4 + 3];
		boolean a = keyMode == 'A' || keyMode == 'a' || keyMode == 0x60 || keyMode == 0;
		boolean ok = Arrays.equals(Arrays.copyOfRange(trailer, a ? 0 : 10, a ? 6 : 16), Arrays.copyOf(key, 6));
		authSector = ok ? sector : -1;
		return ok ? 0 : ERR_AUTH;
	}

	private int blockReady(int block) {
		int r = ready();
		return r != 0 ? r : block < 0 || block > 63 ? ERR_PARAM : block / 4 != authSector ? ERR_AUTH : 0;
	}

	public synchronized int M1ReadBlock_Api(int block, byte[] data) throws RemoteException {
		int r = blockReady(block);
		if (r == 0) {
			System.arraycopy(card.blocks[block], 0, data, 0, 16);
		}
		return r;
	}

	public synchronized int M1WriteBlock_Api(int block, byte[] data) throws RemoteException {
		int r = blockReady(block);
		if (r == 0) {
			System.arraycopy(data, 0, card.blocks[block], 0, 16);
		}
		return r;
	}

	public synchronized int M1IncreaseValue_Api(int block, int source, int value) throws RemoteException {
		return valueOp(block, source, value);
	}

	public synchronized int M1DecreaseValue_Api(int block, int source, int value) throws RemoteException {
		return valueOp(block, source, -value);
	}

	/** Adds delta to the value block at source and stores the result as a value block at block. */
	private int valueOp(int block, int source, int delta) {
		int r = blockReady(block) != 0 ? blockReady(block) : blockReady(source);
		if (r != 0) {
			return r;
		}
		byte[] s = card.blocks[source];
		int v = (s[0] & 0xFF) | (s[1] & 0xFF) << 8 | (s[2] & 0xFF) << 16 | (s[3] & 0xFF) << 24;
		int inv = ~((s[4] & 0xFF) | (s[5] & 0xFF) << 8 | (s[6] & 0xFF) << 16 | (s[7] & 0xFF) << 24);
		if (v != inv) {
			return ERR_PARAM;
		}
		v += delta;
		byte[] d = card.blocks[block];
		for (int i = 0; i < 4; i++) {
			d[i] = d[i + 8] = (byte) (v >> (8 * i));
			d[i + 4] = (byte) ~(v >> (8 * i));
		}
		d[12] = d[14] = (byte) block;
		d[13] = d[15] = (byte) ~block;
		return 0;
	}

	/** Runs one APDU; the response data and SW1 SW2 go to resp. Returns the response length. */
	private int transmit(byte[] apdu, int len, byte[] resp) {
		if (ready() != 0 || len < 4) {
			return 0;
		}
		byte[] out;
		int ins = apdu[1] & 0xFF;
		if (ins == 0xA4) {
			int lc = len > 4 ? apdu[4] & 0xFF : 0;
			String name = new String(apdu, 5, Math.min(lc, len - 5));
			out = Arrays.asList(card.aids).contains(name) ? new byte[]{(byte) 0x90, 0} : new byte[]{0x6A, (byte) 0x82};
		} else if (ins == 0x84) {
			int le = len > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 8;
			out = new byte[le + 2];
			new SecureRandom().nextBytes(out);
			out[le] = (byte) 0x90;
			out[le + 1] = 0;
		} else {
			out = new byte[]{0x6D, 0};
		}
		System.arraycopy(out, 0, resp, 0, out.length);
		return out.length;
	}

	public synchronized int CommCardCommand_Api(byte[] cmd, int len, byte[] resp) throws RemoteException {
		return transmit(cmd, len, resp);
	}

	public synchronized int SidCardCommand_Api(byte[] cmd, int len, byte[] resp) throws RemoteException {
		return transmit(cmd, len, resp);
	}

	public synchronized int PiccIsoCommandType_Api(int cid, byte[] cmd, int len, byte[] resp) throws RemoteException {
		return transmit(cmd, len, resp);
	}

	/** Fills the response fields of the same Apdu; readCardDataOk is 1 when the card answered. */
	public synchronized void PiccIsoCommand_Api(Apdu apdu) throws RemoteException {
		byte[] cmd = new byte[5 + apdu.Lc];
		System.arraycopy(apdu.Command, 0, cmd, 0, 4);
		cmd[4] = (byte) (apdu.Lc > 0 ? apdu.Lc : apdu.Le);
		System.arraycopy(apdu.DataIn, 0, cmd, 5, apdu.Lc);
		byte[] resp = new byte[258];
		int n = transmit(cmd, cmd.length, resp);
		apdu.readCardDataOk = (byte) (n >= 2 ? 1 : 0);
		apdu.lenOut = (short) Math.max(0, n - 2);
		apdu.dataOut = Arrays.copyOf(resp, Math.max(apdu.lenOut, 512));
		if (n >= 2) {
			apdu.sWA = resp[n - 2];
			apdu.sWB = resp[n - 1];
		}
	}
}
