// Stand-in for the serial ports of the vendor's A90 SDK (com.melmerio.trans.api.Rs232Api). Each
// port is a loop-back: what is sent on a port is what that port then receives, as with a
// loop-back plug (or a peer such as a barcode scanner writing to it).
package com.melmerio.trans.api;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Rs232Api {
	public static final int ERR_NOT_OPEN = -1, ERR_PARAM = -2;
	private static final int[] BAUDS = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};
	private static final Map<Integer, Port> ports = new HashMap<>();

	private static class Port {
		final ByteArrayOutputStream rx = new ByteArrayOutputStream();
		int baud = 9600;
	}

	private static synchronized Port port(int n) {
		return ports.get(n);
	}

	/** Opening a port that is open already keeps it and the bytes it holds. */
	public static synchronized int PortOpen_Api(int n) {
		if (n < 0 || n > 9) {
			return ERR_PARAM;
		}
		if (!ports.containsKey(n)) {
			ports.put(n, new Port());
		}
		return 0;
	}

	public static int PortSetBaud_Api(int n, int baud, int dataBits, int parity, int stopBits) {
		Port p = port(n);
		if (p == null) {
			return ERR_NOT_OPEN;
		}
		for (int b : BAUDS) {
			if (b == baud && dataBits >= 5 && dataBits <= 8 && stopBits >= 1 && stopBits <= 2) {
				p.baud = baud;
				return 0;
			}
		}
		return ERR_PARAM;
	}

	public static int PortSends_Api(int n, byte[] buf, int len) {
		Port p = port(n);
		if (p == null) {
			return ERR_NOT_OPEN;
		}
		synchronized (p) {
			p.rx.write(buf, 0, len);
			p.notifyAll();
		}
		return 0;
	}

	/** Waits up to timeoutMs for data and returns the bytes read (at most len), 0 on timeout. */
	public static int PortRecv_Api(int n, byte[] buf, int len, int timeoutMs) {
		Port p = port(n);
		if (p == null) {
			return ERR_NOT_OPEN;
		}
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (p) {
			while (p.rx.size() == 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return 0;
				}
				try {
					p.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			byte[] all = p.rx.toByteArray();
			int k = Math.min(len, all.length);
			System.arraycopy(all, 0, buf, 0, k);
			p.rx.reset();
			p.rx.write(all, k, all.length - k);
			return k;
		}
	}
}
