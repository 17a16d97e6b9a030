/*
 * Reads update files and INI settings through a pluggable AssetsReader, which must be installed
 * with setAssetsReader before any read because openFile calls it directly. getFileSize and the
 * readFile overloads delegate to AssetsFileReader, which opens a fresh stream on each call, sizes
 * it with available() and reads the whole stream before copying out the requested range. IniReader
 * uses the same opener and parses the stream into per-section Properties in its constructor.
 */
package com.melmerio.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class UpdateFileReader {

	public static int getFileSize(String FileName) {

		return AssetsFileReader.getFileSize(FileName);
	}

	/**
	 * An IOException from close is only printed. c must not be null.
	 */
	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int readFile(String FileName,byte[] Buf,int OffsetBuf, int iOffsetFile,int iLen) {
		
		// Data lands at the start of a temporary buffer of Buf's length and is then copied to
		// OffsetBuf, so Buf needs room for ret bytes from OffsetBuf onward.
		byte[] tmp = new byte[Buf.length];
		int ret = readFile(FileName,tmp,iOffsetFile,iLen);
		if(ret > 0)
		System.arraycopy(tmp, 0, Buf, OffsetBuf, ret);		
		return ret;
	}

	public static int readFile(String FileName, byte[] Buf, int iOffset,
			int iLen) {
		return AssetsFileReader.readAssetsFile(FileName, Buf,
				iOffset, iLen);
	}

	public static class AssetsFileReader {

		protected static AssetsReader mAssetsFileReader = null;

		protected static int getFileSize(String FileName) {
			InputStream mFile = null;
			int iSize = 0;
			mFile = openFile(FileName);
			try {
				// The size is whatever available() reports for the fresh stream, or 0 when it
				// throws.
				iSize = mFile.available();
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			} finally {
				closeQuietly(mFile);
			}
			return iSize;

		}

		protected static InputStream openFile(String FileName) {
			return mAssetsFileReader.openAssetsFile(FileName);
		}

		// 从文件偏移iOffset处读取iLen字节到Buf开头
		protected static int readAssetsFile(String FileName, byte[] Buf,
				int iOffset, int iLen) {
			// A zero length returns 0 without opening the file.
			if(iLen == 0)
				return 0;
			InputStream mFile = openFile(FileName);
			int mFileLen = 0;
			try {
				mFileLen = mFile.available();
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(mFile);
				return -1;
			}

			// The length is clamped to the bytes left after iOffset: a 5000-byte file with offset
			// 4096 and iLen 2048 gives 904.
			if ((mFileLen - iOffset) <= iLen)
				iLen = (mFileLen - iOffset);

			// The entire stream is read on every call, so a caller reading in chunks rereads the
			// whole file once per chunk.
			byte[] tmp = new byte[mFileLen];
			try {
				int n = 0;
				// read may return fewer bytes than asked for, so the loop repeats until mFileLen
				// bytes are read or the stream ends.
				while (n < mFileLen) {
					int r = mFile.read(tmp, n, mFileLen - n);
					if (r < 0)
						break;
					n += r;
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(mFile);
				// -1 means the size query failed and -2 means the read failed. PinPadUpdate_V10pa
				// treats any result of 0 or less as failure.
				return -2;
			}
			closeQuietly(mFile);
			System.arraycopy(tmp, iOffset, Buf, 0, iLen);
			return iLen;
		}

		public interface AssetsReader {
			InputStream openAssetsFile(String FileName);
		}

		public static void setAssetsReader(AssetsReader assetsReader) {
			mAssetsFileReader = assetsReader;
		}
	}

	public static class IniReader {
		/**
		 * Maps each section name to the Properties holding that section's keys.
		 */
		protected HashMap sections = new HashMap();
		private transient String currentSection;
		private transient Properties current;

		/**
		 * All parsing happens in this constructor. An IOException is only printed, and the reader
		 * keeps the sections parsed up to that point.
		 */
		public IniReader(String FileName) {
			InputStream fs = AssetsFileReader.openFile(FileName);
			InputStreamReader isReader = new InputStreamReader(fs);
			BufferedReader mBufferedReader = new BufferedReader(isReader);
			try {
				read(mBufferedReader);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(mBufferedReader);
			}

		}

		public boolean containsKey(String index, String key) {

			Properties sec = (Properties) this.sections.get(index);
			if (sec == null) {
				return false;
			}
			return sec.containsKey(key);

		}

		public String getValue(String index, String key) {
			Properties sec = (Properties) this.sections.get(index);
			if (sec == null) {
				return null;
			}
			return sec.getProperty(key);
		}

		protected void parseLine(String line) {
			line = line.trim();
			// "[name]" starts a new section. A repeated name replaces the earlier Properties, so
			// the earlier keys are lost.
			if (line.matches("\\[.*\\]")) {
				this.currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
				this.current = new Properties();
				this.sections.put(this.currentSection, this.current);
			} else if (line.matches(".*=.*")) {
				if (this.current != null) {
					int i = line.indexOf('=');
					String name = line.substring(0, i);
					String value = line.substring(i + 1);
					this.current.setProperty(name, value);
				}
			}
		}

		protected void read(BufferedReader mBufferedReader) throws IOException {
			String line;
			while ((line = mBufferedReader.readLine()) != null) {

				this.parseLine(line);
			}
		}
	}
}
