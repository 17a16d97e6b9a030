/*
 * Copies a pin pad update file from the assets into app.bin in 2048-byte chunks, then records it
 * in two device files: TmsHead, a 2808-byte table with a 4-byte entry count, 100 slots of a
 * 20-byte name plus a 4-byte length and a 4-byte type, and a 4-byte CRC at offset 2804; and
 * TmsUpdateTable, 480 bytes of 20 name-and-flag records. PinPadUpdate_V10pa drives the flow in
 * order: the chunked copy, then PreAddHeadBinEx, then AppUpdateEx, then a version check.
 * PreAddHeadBinEx reads TmsHead, parses it with getTmsHead, appends a record, recomputes the CRC
 * with SetTmsCrc, serializes with putTmsHeadToBytes and saves. debugPutAndGetTmsHead passes a
 * sample header through the same serializer and parser.
 */
package com.melmerio.utils;

import com.melmerio.trans.api.FileExApi;
import com.melmerio.trans.api.LcdExApi;
import com.melmerio.trans.api.jni.C;

class SelfDefinedUpdate {
	/**
	 * 解析以'|'分隔的下载文件列表，取每项','之前的文件名，写入TmsUpdateTable文件
	 * 
	 * @return 执行结果
	 */
	private static int AppUpdateEx(byte[] DownFileList) {

		// A null list returns 0xee, kept apart from 1, which means an empty list or a failed save.
		if (DownFileList == null)
			return 0xee;

		if (ByteUtils.strlen(DownFileList) == 0) {
			return 1;
		}
		int UpdateNum = 0;
		byte[] FileList = new byte[DownFileList.length];
		// Twenty records are prepared here and all twenty are serialized later at 24 bytes each,
		// whether or not the list filled them.
		TMSINFOUPFILESTR[] tmsinfoupfilestr = new TMSINFOUPFILESTR[20];
		for (int i = 0; i < 20; i++) {
			tmsinfoupfilestr[i] = new TMSINFOUPFILESTR();// 必须先分配空间再进行操作
		}
		System.arraycopy(DownFileList, 0, FileList, 0, DownFileList.length);
		while (FileList.length != 0) {
			// The strchr result is used as the tail that starts at the separator, so
			// FileList.length minus its length is the length of the first item. For example,
			// "a.bin,1|b.bin" gives the item "a.bin,1" and the remainder "b.bin". A trailing '|'
			// leaves an empty remainder, which ends the loop.
			byte[] FileNameLeft = ByteUtils.strchr(FileList, '|');
			byte[] FileNameStr;
			if (FileNameLeft == null) {
				FileNameStr = new byte[FileList.length];
				System.arraycopy(FileList, 0, FileNameStr, 0, FileList.length);
				FileList = new byte[0];
			} else {
				FileNameStr = new byte[FileList.length - FileNameLeft.length];
				System.arraycopy(FileList, 0, FileNameStr, 0, FileList.length
						- FileNameLeft.length);
				// One is subtracted so that the '|' itself is dropped from the remainder.
				FileList = new byte[FileNameLeft.length - 1];
				System.arraycopy(FileNameLeft, 1, FileList, 0,
						FileNameLeft.length - 1);
			}
			// Only the part before ',' is kept as the name, and an item without ',' is copied
			// whole. The call from PinPadUpdate_V10pa passes "app.bin", which contains neither
			// separator, so one record named app.bin is produced.
			FileNameLeft = ByteUtils.strchr(FileNameStr, ',');
			if (FileNameLeft == null) {
				System.arraycopy(FileNameStr, 0,
						tmsinfoupfilestr[UpdateNum].FileName, 0,
						FileNameStr.length);
			} else {
				System.arraycopy(FileNameStr, 0,
						tmsinfoupfilestr[UpdateNum].FileName, 0,
						FileNameStr.length - FileNameLeft.length);
			}
			UpdateNum++;

		}
		// 480 is 20 records times 24 bytes, the smallest size that
		// sendTmsInfoUpFileStrDatasToBytes accepts for 20 records.
		byte[] DestBuf = new byte[480];
		sendTmsInfoUpFileStrDatasToBytes(DestBuf, tmsinfoupfilestr, 20);
		if (FileExApi.SaveWholeFileEx_Api("TmsUpdateTable",
				DestBuf, 480) != 0) {
			return 1;
		}
		return 0;
	}

	protected static int PinPadUpdate_V10pa(String FileName) {
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("PINPAD UPDATE\r\n");
		int FileSize = UpdateFileReader.getFileSize(FileName);
		// A zero size only shows a message. The copy loop then never runs, Offset equals FileSize,
		// and the flow goes on to register app.bin.
		if (FileSize == 0) {
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u65e0\u5e94\u7528\r\n");
		}
		LcdExApi.ScrClsEx_Api();
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u5f00\u59cb\u66f4\u65b0\r\n");
		LcdExApi.ScrDispEx_Api(0, 0, "\u5e94\u7528\u66f4\u65b0,\u52ff\u65ad\u7535", 8);
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback(FileSize + "\r\n");
		LcdExApi.ScrDispEx_Api(2, 0, Integer.toString(FileSize), 8);
		// Any previous app.bin is removed before the chunks are written.
		FileExApi.DelFileEx_Api("app.bin");

		// 按2048字节分块把更新文件写入app.bin
		int Offset = 0;
		while (Offset < FileSize) {
			int ReadLen;
			// Example: with FileSize 5000, the chunks are 2048, 2048 and 904 bytes.
			if (Offset + 2048 > FileSize) {
				ReadLen = FileSize - Offset;
			} else {
				ReadLen = 2048;
			}
			byte[] Buf = new byte[2048];
			// readFile places the data at the start of Buf. A failed read or write leaves Offset
			// short of FileSize, and the method then returns 3.
			if (UpdateFileReader.readFile(FileName, Buf, Offset, ReadLen) <= 0
					|| FileExApi.WriteFileEx_Api("app.bin", Buf, Offset, ReadLen) != 0) {
				break;
			}
			Offset += ReadLen;
			PPUpdate.updateSerialPortAndShowOper.downloadProgressCallback("Progress", Offset, FileSize);
			LcdExApi.ScrDispEx_Api(2, 0, Offset + "//" + FileSize, 8);
		}
		if (Offset != FileSize) {
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u66f4\u65b0\u5931\u8d25");
			return 3;
		}
		// app.bin is registered in TmsHead with type 1. An existing record with the same name and
		// type leaves the file unchanged.
		PreAddHeadBinEx("app.bin".getBytes(), 1);
		// The file name is passed as a one-item list, so TmsUpdateTable gets a single record for
		// app.bin.
		AppUpdateEx("app.bin".getBytes());
		byte[] Version = new byte[15];
		PPUpdate.GetPPVersion(Version);
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u66f4\u65b0\u5b8c\u6210");
		// 该版本的密码键盘只提示断电重启，不直接调用UpdatePinPadEx
		if (ByteUtils.strcmp(Version, "V1000A015092500".getBytes()) == 0) {
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u8bf7\u628a\u5bc6\u7801\u952e\u76d8\u65ad\u7535\u91cd\u542f");
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("\u91cd\u542f\u540e\u8bf7\u6309\u4efb\u610f\u952e");
			LcdExApi.ScrDispEx_Api(0, 0, "\u51c6\u5907\u5b8c\u6210", 8);
			LcdExApi.ScrDispEx_Api(2, 0, "\u8bf7\u62d4\u4e32\u53e3\u7ebf\u91cd\u542f", 8);
		} else {
			PPUpdate.UpdatePinPadEx("app.bin".getBytes());
		}
		return 0;
	}

	public static void debugPutAndGetTmsHead() {
		// 2808 bytes matches the TmsHead layout, whose CRC field ends the buffer at offset 2804.
		byte[] StrDest = new byte[2808];
		TMSHEAD dest = new TMSHEAD();

		DebugputDataToTmsData(StrDest);
		dest = getTmsHead(StrDest);

		// A count of 0 means getTmsHead returned early, so nothing is printed.
		if (dest.BinfileNum != 0) {
			String StrPrint = "";

			StrPrint += "tmsHead.BinfileNum= " + dest.BinfileNum + "\r\n";
			StrPrint += "tmsHead.CrcFlag= " + dest.CrcFlag + "\r\n";

			for (int i = 0; i < dest.BinfileNum; i++) {

				StrPrint += "tmsHead.BinFile[" + i + "].BinFileName= "
						+ new String(dest.BinFile[i].BinFileName) + "\r\n";
				StrPrint += "tmsHead.BinFile[" + i + "].BinFileLen= "
						+ dest.BinFile[i].BinFileLen + "\r\n";
				StrPrint += "tmsHead.BinFile[" + i + "].BinFileType= "
						+ dest.BinFile[i].BinFileType + "\r\n";

			}
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(StrPrint);
		}

	}

	protected static TMSHEAD getTmsHead(byte[] Src) {
		byte[] temp = new byte[4];
		System.arraycopy(Src, 0, temp, 0, temp.length);

		TMSHEAD TmsHead = new TMSHEAD();
		TmsHead.BinfileNum = C.lArry2int(temp);
		// A zero count returns without reading the CRC or any record, so those fields keep their
		// defaults.
		if (TmsHead.BinfileNum == 0) {
			TmsHead.BinfileNum = 0;
			return TmsHead;
		}

		temp = new byte[4];
		// The CRC is read from the fixed offset 2804, whatever the count.
		System.arraycopy(Src, 2804, temp, 0, temp.length);

		TmsHead.CrcFlag = C.lArry2int(temp);

		for (int i = 0; i < TmsHead.BinfileNum; i++) {
			// Record i starts at (name length + 8) * i + 4. With a 20-byte name, record 2 starts
			// at 60, its length field is at 80 and its type field at 84.
			System.arraycopy(Src, (TmsHead.BinFile[i].BinFileName.length + 4 + 4)* i + 4,
					TmsHead.BinFile[i].BinFileName, 0,
					TmsHead.BinFile[i].BinFileName.length);
			temp = new byte[4];
			System.arraycopy(Src,
					(TmsHead.BinFile[i].BinFileName.length + 4 + 4) * i + 4
							+ 20, temp, 0,
					temp.length);
			TmsHead.BinFile[i].BinFileLen = C.lArry2int(temp);

			temp = new byte[4];
			System.arraycopy(Src,
					(TmsHead.BinFile[i].BinFileName.length + 4 + 4) * i + 4
							+ 20
							+ temp.length, temp, 0, temp.length);
			TmsHead.BinFile[i].BinFileType = C.lArry2int(temp);
		}

		return TmsHead;
	}

	/**
	 * This is the inverse of getTmsHead, but it writes only the first BinfileNum records and
	 * leaves the other bytes of Dest as they were. In PreAddHeadBinEx, Dest is the buffer just
	 * read from TmsHead.
	 */
	protected static void putTmsHeadToBytes(byte[] Dest, TMSHEAD Src) {
		byte[] temp = new byte[4];
		C.int2lArry(temp, Src.BinfileNum);
		System.arraycopy(temp, 0, Dest, 0, temp.length);

		int AddToLen = temp.length;
		for (int i = 0; i < Src.BinfileNum; i++) {
			System.arraycopy(Src.BinFile[i].BinFileName, 0, Dest, AddToLen,
					20);
			AddToLen += 20;

			temp = new byte[4];
			C.int2lArry(temp, Src.BinFile[i].BinFileLen);
			System.arraycopy(temp, 0, Dest, AddToLen, temp.length);
			AddToLen += temp.length;

			temp = new byte[4];
			C.int2lArry(temp, Src.BinFile[i].BinFileType);
			System.arraycopy(temp, 0, Dest, AddToLen, temp.length);
			AddToLen += temp.length;

		}
		temp = new byte[4];
		C.int2lArry(temp, Src.CrcFlag);
		System.arraycopy(temp, 0, Dest, 2804, temp.length);

	}

	private static void DebugputDataToTmsData(byte[] StrDest) {
		TMSHEAD tmsHead = new TMSHEAD();
		byte[] tempStr;
		tmsHead.BinfileNum = 2;
		tempStr = new byte[20];
		byte[] oo=(new String("file1.txt")).getBytes();
		System.arraycopy(oo, 0, tempStr, 0, oo.length);
		
		System.arraycopy(tempStr, 0, tmsHead.BinFile[0].BinFileName, 0, 20);
		tmsHead.BinFile[0].BinFileLen = 96;
		tmsHead.BinFile[0].BinFileType = 1;
		tmsHead.CrcFlag = 255;
		byte[] tmp=(new String("file2.txt")).getBytes();
		// The same tempStr is reused. Both names are 9 bytes long, so every byte of the first name
		// is overwritten.
		System.arraycopy(tmp, 0, tempStr, 0, tmp.length);
		System.arraycopy(tempStr, 0, tmsHead.BinFile[1].BinFileName, 0, 20);
		tmsHead.BinFile[1].BinFileLen = 97;
		tmsHead.BinFile[1].BinFileType = 2;
		putTmsHeadToBytes(StrDest, tmsHead);
	}

	/**
	 * 将文件登记到TmsHead文件头中
	 * 
	 * @return 执行结果
	 */
	private static int PreAddHeadBinEx(byte[] binfilename, int binfiletype) {
		if (binfilename == null)
			return 1;

		int FileHeadLen = 2808;
		byte[] StrDest = new byte[FileHeadLen];

		byte[] FileLen = new byte[4];
		// The read length of 2808 is passed as a 4-byte array rather than as an int.
		C.int2lArry(FileLen, FileHeadLen);
		FileExApi.ReadFileEx_Api("TmsHead", StrDest, 0, FileLen);
		TMSHEAD tmsHead = getTmsHead(StrDest);

		int fileNumb = tmsHead.BinfileNum;
		int fileTemp = 0;
		// A match needs both the name and the type to be equal, so the same name with a different
		// type gets a new record.
		for (fileTemp = 0; fileTemp < fileNumb; fileTemp++) {

			if (ByteUtils.strcmp(tmsHead.BinFile[fileTemp].BinFileName, binfilename) == 0
					&& binfiletype == tmsHead.BinFile[fileTemp].BinFileType) {
				break;
			}
		}
		if (fileTemp < fileNumb) {
			return 1;// 已经存在不需要修改直接返回
		}

		// The new record goes at index fileNumb, just after the last used slot.
		ByteUtils.strcpy(tmsHead.BinFile[fileTemp].BinFileName, binfilename);
		tmsHead.BinFile[fileTemp].BinFileType = binfiletype;
		tmsHead.BinfileNum++;
		// The CRC is recomputed after the count is incremented, because the count is part of the
		// CRC.
		tmsHead.CrcFlag = SetTmsCrc(tmsHead);

		putTmsHeadToBytes(StrDest, tmsHead);
		FileExApi.SaveWholeFileEx_Api("TmsHead", StrDest,
				StrDest.length);

		return 0;
	}

	private static int SetTmsCrc(TMSHEAD tmsHead) {
		// The CRC XORs the count with the length and type of all 100 slots, used or not. Example:
		// count 2, records (96,1) and (97,2), and zeros elsewhere give 2^96^1^97^2 = 0.
		int crc = tmsHead.BinfileNum ^ 0x00;
		for (int i = 0; i < 100; i++) {
			crc ^= tmsHead.BinFile[i].BinFileLen;
			crc ^= tmsHead.BinFile[i].BinFileType;
		}

		return crc;
	}

	// 将文件名数组及更新标志依次写入字节缓冲区
	private static void sendTmsInfoUpFileStrDatasToBytes(byte[] buf,
			TMSINFOUPFILESTR[] pstr, int NumLen) {
		// The buffer must hold 24 bytes per record. A smaller buffer causes a silent return with
		// nothing written.
		if (buf.length < NumLen * 24)
			return;
		int AddToLen = 0;
		for (int i = 0; i < NumLen; i++) {
			// Each record is the FileName bytes followed by the 4-byte IsUpdateDoen value. The
			// offset advances by the actual length of each name.
			System.arraycopy(pstr[i].FileName, 0, buf, AddToLen,
					pstr[i].FileName.length);
			AddToLen += pstr[i].FileName.length;

			byte[] temp = new byte[4];
			C.int2lArry(temp, pstr[i].IsUpdateDoen);
			System.arraycopy(temp, 0, buf, AddToLen, 4);
			AddToLen += 4;
		}

	}

}
