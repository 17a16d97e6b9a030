// Stand-in for the private file store of the vendor's A90 SDK (com.melmerio.trans.api.FileExApi):
// named files kept in memory, as the SDK keeps them in its own storage. 0 on success.
package com.melmerio.trans.api;

import com.melmerio.trans.api.jni.C;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileExApi {
	public static final int ERR_NO_FILE = 1, ERR_PARAM = 2;
	private static final Map<String, byte[]> files = new HashMap<>();

	public static synchronized int SaveWholeFileEx_Api(String name, byte[] buf, int len) {
		if (len < 0 || len > buf.length) {
			return ERR_PARAM;
		}
		files.put(name, Arrays.copyOf(buf, len));
		return 0;
	}

	/** Writes len bytes from the start of buf at fileOffset, creating or growing the file. */
	public static synchronized int WriteFileEx_Api(String name, byte[] buf, int fileOffset, int len) {
		byte[] f = files.containsKey(name) ? files.get(name) : new byte[0];
		if (fileOffset < 0 || fileOffset > f.length || len < 0 || len > buf.length) {
			return ERR_PARAM;
		}
		f = Arrays.copyOf(f, Math.max(f.length, fileOffset + len));
		System.arraycopy(buf, 0, f, fileOffset, len);
		files.put(name, f);
		return 0;
	}

	/** Reads up to the length held in len (low byte first) from offset; len gets the count read. */
	public static synchronized int ReadFileEx_Api(String name, byte[] buf, int offset, byte[] len) {
		byte[] f = files.get(name);
		if (f == null) {
			return ERR_NO_FILE;
		}
		int n = Math.max(0, Math.min(Math.min(C.lArry2int(len), buf.length), f.length - offset));
		System.arraycopy(f, offset, buf, 0, n);
		C.int2lArry(len, n);
		return 0;
	}

	public static synchronized int DelFileEx_Api(String name) {
		return files.remove(name) != null ? 0 : ERR_NO_FILE;
	}
}
