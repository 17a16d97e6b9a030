// Stand-in for the printer handler of the vendor's A90 SDK service: a text-mode thermal printer.
// Text, logos, images and codes go into a buffer (the Prn* calls) or a page (the print* calls);
// starting the print moves them onto the paper, one string per printed line, where the device
// side reads them (paper()). With the paper out (setPaperOut) nothing prints and the status is 2.
package com.melmerio.appsdk.client;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrinterHandler {
	public static final int OK = 0, ERR_NO_PAPER = 2, ERR_NOT_OPEN = 3, ERR_PARAM = 4;
	private final List<String> buffer = new ArrayList<>();
	private final List<String> paper = new ArrayList<>();
	private boolean open, paperOut, bold, lineThrough;
	private int lang, encoding, gray = 4, textSize = 24, align, leftIndent, speed, ht, lineSpace = 4;
	private int fontHz, fontZm;
	private float italic;
	private String fontName = "default";

	/** Device side: what has been printed so far. */
	public synchronized List<String> paper() {
		return new ArrayList<>(paper);
	}

	public synchronized void setPaperOut(boolean out) {
		paperOut = out;
	}

	private void add(String line) {
		StringBuilder pad = new StringBuilder();
		for (int i = 0; i < leftIndent / 8; i++) {
			pad.append(' ');
		}
		buffer.add(pad + line);
	}

	private int status() {
		return !open ? ERR_NOT_OPEN : paperOut ? ERR_NO_PAPER : OK;
	}

	private int flush() {
		int s = status();
		if (s == OK) {
			paper.addAll(buffer);
		}
		buffer.clear();
		return s;
	}

	public synchronized int PrnOpen_Api() throws RemoteException {
		open = true;
		return OK;
	}

	public synchronized void PrnClose_Api() throws RemoteException {
		open = false;
	}

	public synchronized int PrnStatus_Api() throws RemoteException {
		return status();
	}

	public synchronized int GetPrintState() throws RemoteException {
		return status();
	}

	public synchronized int printQueryStatus_Api() throws RemoteException {
		return status();
	}

	public synchronized void PrnClrBuff_Api() throws RemoteException {
		buffer.clear();
	}

	public synchronized void PrnSpeedSet_Api(int speed) throws RemoteException {
		this.speed = speed;
	}

	public synchronized void PrnHTSet_Api(int ht) throws RemoteException {
		this.ht = ht;
	}

	/** Feeds step dot rows; each 24 rows are one blank line. */
	public synchronized int PrnStep_Api(int step) throws RemoteException {
		for (int i = 0; i < step / 24; i++) {
			buffer.add("");
		}
		return status() == ERR_NOT_OPEN ? ERR_NOT_OPEN : OK;
	}

	public synchronized int PrnStr_Api(String s) throws RemoteException {
		if (s == null) {
			return ERR_PARAM;
		}
		for (String line : s.split("\n", -1)) {
			add(line);
		}
		return OK;
	}

	/** The number of lines waiting in the buffer. */
	public synchronized int PrnCheckPrnData_Api() throws RemoteException {
		return buffer.size();
	}

	public synchronized int PrnStart_Api() throws RemoteException {
		return flush();
	}

	public synchronized void PrnCut_Api() throws RemoteException {
		if (status() == OK) {
			paper.add("--- cut ---");
		}
	}

	public synchronized int PrnSetFont_Api(int hz, int zm) throws RemoteException {
		fontHz = hz;
		fontZm = zm;
		return OK;
	}

	public synchronized void PrnFontSet_Api(int hzMode, int zmMode, int newMode) throws RemoteException {
		fontHz = hzMode;
		fontZm = zmMode;
	}

	/** Selects a font file; it must exist. */
	public synchronized int setFontName_Api(String path) throws RemoteException {
		if (!new File(path).isFile()) {
			return ERR_PARAM;
		}
		fontName = path;
		return OK;
	}

	public synchronized void PrnLineSpaceSet_Api(short lineSpace, int rowHeight) throws RemoteException {
		this.lineSpace = lineSpace;
	}

	public synchronized void PrnLeftIndSet_Api(short leftInd) throws RemoteException {
		leftIndent = leftInd;
	}

	public synchronized int PrnSetGray_Api(int level) throws RemoteException {
		if (level < 0 || level > 15) {
			return ERR_PARAM;
		}
		gray = level;
		return OK;
	}

	public synchronized int PrnLogoBuf_Api(byte[] data, int len) throws RemoteException {
		add("[logo " + len + " bytes]");
		return OK;
	}

	public synchronized int PrnLogo_Api(Bitmap logo) throws RemoteException {
		if (logo == null) {
			return ERR_PARAM;
		}
		add("[logo " + logo.getWidth() + "x" + logo.getHeight() + "]");
		return OK;
	}

	public synchronized void SetLang_Api(int lang, int encoding) throws RemoteException {
		this.lang = lang;
		this.encoding = encoding;
	}

	public synchronized int GetLang_Api() throws RemoteException {
		return lang;
	}

	public synchronized void printStartPrint_Api() throws RemoteException {
		buffer.clear();
	}

	public synchronized int printEnd_Api() throws RemoteException {
		return flush();
	}

	public synchronized void printFeedLine_Api(int lines) throws RemoteException {
		for (int i = 0; i < lines; i++) {
			buffer.add("");
		}
	}

	public synchronized int printPaperFeed_Api(int length) throws RemoteException {
		return PrnStep_Api(length);
	}

	public synchronized void printSetAlign_Api(int align) throws RemoteException {
		this.align = align;
	}

	public synchronized int printSetTextSize_Api(int size) throws RemoteException {
		if (size <= 0) {
			return ERR_PARAM;
		}
		textSize = size;
		return OK;
	}

	public synchronized int printGetTextSize_Api() throws RemoteException {
		return textSize;
	}

	public synchronized void printSetBlodText_Api(boolean bold) throws RemoteException {
		this.bold = bold;
	}

	public synchronized void printSetItalic_Api(float italic) throws RemoteException {
		this.italic = italic;
	}

	public synchronized void printSetGray_Api(int gray) throws RemoteException {
		this.gray = gray;
	}

	public synchronized void printSetLineThrough_Api(boolean lineThrough) throws RemoteException {
		this.lineThrough = lineThrough;
	}

	public synchronized void printAddImage_Api(int x, int y, int width, byte[] data) throws RemoteException {
		add("[image " + width + " dots wide, " + (data == null ? 0 : data.length) + " bytes]");
	}

	/** Text of the page, marked *bold* when bold is on; align 1 centres and 2 right-aligns it on 32 columns. */
	public synchronized void printAddText_Api(int x, int y, String text) throws RemoteException {
		String t = bold ? "*" + text + "*" : text;
		int room = Math.max(0, 32 - t.length());
		add((align == 1 ? repeat(room / 2) : align == 2 ? repeat(room) : "") + t);
	}

	private static String repeat(int n) {
		return new String(new char[n]).replace('\0', ' ');
	}

	public synchronized void printerAddBarCode_Api(int x, int y, int type, boolean printText, String contents, String extra) throws RemoteException {
		printAddBarCode_Api(x, y, type, printText, contents);
		if (extra != null && !extra.isEmpty()) {
			add(extra);
		}
	}

	public synchronized void printAddBarCode_Api(int x, int y, int type, boolean printText, String contents) throws RemoteException {
		add("[barcode type " + type + ": " + contents + "]");
		if (printText) {
			add(contents);
		}
	}

	public synchronized void printAddQrCode_Api(int x, int y, String contents) throws RemoteException {
		add("[qr: " + contents + "]");
	}
}
