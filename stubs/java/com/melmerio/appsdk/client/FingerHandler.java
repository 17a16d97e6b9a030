// Stand-in for the fingerprint handler of the vendor's A90 SDK service: a 208 x 288 grey sensor
// and a module that keeps up to 100 enrolled templates. The device side (placeFinger/liftFinger)
// is what a user's finger does. Results: 0 or a count/id on success, negative codes on failure.
package com.melmerio.appsdk.client;

import android.os.RemoteException;

import com.melmerio.appsdk.api.interfaces.IFingerEntryProcessAIDL;
import com.melmerio.appsdk.api.interfaces.IFingerGrapImgProcessAIDL;

import java.util.Map;
import java.util.TreeMap;

public class FingerHandler {
	public static final int W = 208, H = 288, CAPACITY = 100, PRESSES = 3, WAIT_MS = 3000;
	public static final int ERR_NOT_OPEN = -2, ERR_NO_FINGER = -3, ERR_NO_MATCH = -4, ERR_BAD_ID = -5, ERR_FULL = -6;
	private final Map<Integer, byte[]> templates = new TreeMap<>();
	private volatile byte[] onSensor;
	private volatile byte[] lastImage;
	private volatile boolean open;

	/** Device side: a finger touches the sensor; each finger number gives its own ridge pattern. */
	public void placeFinger(int finger) {
		byte[] img = new byte[W * H];
		int cx = 60 + 37 * (finger % 4), cy = 80 + 41 * (finger / 4 % 4);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double r = Math.hypot(x - cx, y - cy);
				img[y * W + x] = (byte) (128 + 100 * Math.sin(r / (3 + finger % 3)));
			}
		}
		onSensor = img;
	}

	public void liftFinger() {
		onSensor = null;
	}

	private byte[] grab(int waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		byte[] img;
		while ((img = onSensor) == null && System.currentTimeMillis() < end) {
			sleep(20);
		}
		if (img != null) {
			lastImage = img;
		}
		return img;
	}

	/** The template is the mean grey of each 8 x 8 block. */
	private static byte[] template(byte[] img) {
		byte[] t = new byte[(W / 8) * (H / 8)];
		for (int i = 0; i < t.length; i++) {
			int bx = i % (W / 8) * 8, by = i / (W / 8) * 8, sum = 0;
			for (int y = by; y < by + 8; y++) {
				for (int x = bx; x < bx + 8; x++) {
					sum += img[y * W + x] & 0xFF;
				}
			}
			t[i] = (byte) (sum / 64);
		}
		return t;
	}

	private static boolean matches(byte[] a, byte[] b) {
		long diff = 0;
		for (int i = 0; i < a.length; i++) {
			diff += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		}
		return diff / a.length < 8;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void FingerInit_Api() throws RemoteException {
		open = false;
		lastImage = null;
	}

	public int FingerOpen_Api() throws RemoteException {
		open = true;
		return 0;
	}

	public int FingerClose_Api() throws RemoteException {
		open = false;
		return 0;
	}

	public synchronized int FingerGetCount_Api() throws RemoteException {
		return open ? templates.size() : ERR_NOT_OPEN;
	}

	public synchronized int FingerGetNextEmptyID_Api() throws RemoteException {
		if (!open) {
			return ERR_NOT_OPEN;
		}
		for (int id = 0; id < CAPACITY; id++) {
			if (!templates.containsKey(id)) {
				return id;
			}
		}
		return ERR_FULL;
	}

	public synchronized int FingerCheckIDTemplate_Api(int id) throws RemoteException {
		return !open ? ERR_NOT_OPEN : templates.containsKey(id) ? 0 : ERR_BAD_ID;
	}

	public int FingerEnterFp_Api(int id, int mode, int timeoutMs, IFingerEntryProcessAIDL cb) throws RemoteException {
		if (!open) {
			return ERR_NOT_OPEN;
		}
		if (id < 0 || id >= CAPACITY) {
			cb.failed(ERR_BAD_ID, 3, 0);
			return ERR_BAD_ID;
		}
		byte[] first = null;
		for (int press = 1; press <= PRESSES; press++) {
			cb.putFinger();
			byte[] img = grab(timeoutMs);
			if (img == null) {
				cb.failed(ERR_NO_FINGER, 0, press);
				return ERR_NO_FINGER;
			}
			if (first == null) {
				first = img;
			} else if (!matches(template(first), template(img))) {
				cb.failed(ERR_NO_MATCH, 2, press);
				return ERR_NO_MATCH;
			}
			cb.entryFinger(press);
			if (press < PRESSES) {
				cb.removeFinger();
			}
		}
		cb.upImg();
		synchronized (this) {
			templates.put(id, template(first));
		}
		cb.success(id);
		return 0;
	}

	public int FingerGrabImg_Api(int mode, IFingerGrapImgProcessAIDL cb) throws RemoteException {
		if (!open) {
			return ERR_NOT_OPEN;
		}
		cb.putFinger();
		return grab(WAIT_MS) == null ? ERR_NO_FINGER : 0;
	}

	/** Copies the last grabbed image, one grey byte per pixel, and returns its size. */
	public int FingerUpImage_Api(byte[] out) throws RemoteException {
		byte[] img = lastImage;
		if (!open || img == null) {
			return !open ? ERR_NOT_OPEN : ERR_NO_FINGER;
		}
		System.arraycopy(img, 0, out, 0, Math.min(out.length, img.length));
		return img.length;
	}

	/** Returns the id of the enrolled finger on the sensor. */
	public int FingerVerifyAll_Api(IFingerGrapImgProcessAIDL cb) throws RemoteException {
		if (!open) {
			return ERR_NOT_OPEN;
		}
		cb.putFinger();
		byte[] img = grab(WAIT_MS);
		if (img == null) {
			return ERR_NO_FINGER;
		}
		byte[] t = template(img);
		synchronized (this) {
			for (Map.Entry<Integer, byte[]> e : templates.entrySet()) {
				if (matches(e.getValue(), t)) {
					return e.getKey();
				}
			}
		}
		return ERR_NO_MATCH;
	}

	public int FingerVerify_Api(int id, IFingerGrapImgProcessAIDL cb) throws RemoteException {
		byte[] stored;
		synchronized (this) {
			stored = templates.get(id);
		}
		if (!open || stored == null) {
			return !open ? ERR_NOT_OPEN : ERR_BAD_ID;
		}
		cb.putFinger();
		byte[] img = grab(WAIT_MS);
		if (img == null) {
			return ERR_NO_FINGER;
		}
		return matches(stored, template(img)) ? 0 : ERR_NO_MATCH;
	}

	public synchronized int FingerDelete_Api(int id) throws RemoteException {
		return !open ? ERR_NOT_OPEN : templates.remove(id) != null ? 0 : ERR_BAD_ID;
	}

	public synchronized int FingerDeleteAll_Api() throws RemoteException {
		if (!open) {
			return ERR_NOT_OPEN;
		}
		templates.clear();
		return 0;
	}

	public synchronized int FingerExportChar_Api(int id, byte[] out) throws RemoteException {
		byte[] t = templates.get(id);
		if (!open || t == null) {
			return !open ? ERR_NOT_OPEN : ERR_BAD_ID;
		}
		System.arraycopy(t, 0, out, 0, Math.min(out.length, t.length));
		return t.length;
	}

	/** Wraps a grey image of W x H bytes in an 8-bit BMP file. */
	public byte[] FingerGetBmp_Api(byte[] grey) throws RemoteException {
		int header = 54 + 1024, size = header + W * H;
		byte[] bmp = new byte[size];
		int[][] fields = {{0, 0x4D42, 2}, {2, size, 4}, {10, header, 4}, {14, 40, 4}, {18, W, 4}, {22, -H, 4},
				{26, 1, 2}, {28, 8, 2}, {34, W * H, 4}, {46, 256, 4}};
		for (int[] f : fields) {
			for (int i = 0; i < f[2]; i++) {
				bmp[f[0] + i] = (byte) (f[1] >> (8 * i));
			}
		}
		for (int i = 0; i < 256; i++) {
			bmp[54 + 4 * i] = bmp[55 + 4 * i] = bmp[56 + 4 * i] = (byte) i;
		}
		System.arraycopy(grey, 0, bmp, header, Math.min(grey.length, W * H));
		return bmp;
	}

	public int FingerGetDevInfo_Api(byte[] out) throws RemoteException {
		return copy("A90 FP " + W + "x" + H + " cap " + CAPACITY, out);
	}

	public int FingerGetDevSN_Api(byte[] out) throws RemoteException {
		return copy("FP" + Integer.toHexString(System.identityHashCode(this)), out);
	}

	private static int copy(String s, byte[] out) {
		byte[] b = s.getBytes();
		int n = Math.min(b.length, out.length);
		System.arraycopy(b, 0, out, 0, n);
		return n;
	}
}
