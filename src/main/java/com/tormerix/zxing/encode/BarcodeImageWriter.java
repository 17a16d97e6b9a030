package com.tormerix.zxing.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import app.emv2.BitmapSaver;

import java.io.IOException;

/**
 * 条码图片: writes a barcode as a monochrome BMP named fileName in BitmapSaver's folder
 * (/sdcard/com.android.cuppos_aidl/sign/sign/), where app.print.PrintItem looks for it.
 */
public class BarcodeImageWriter {

    public static void createOneDimensionCode(String content, int width, int height, String fileName) throws IOException {
        save(content, BarcodeFormat.CODE_128, width, height, fileName);
    }

    public static void createTwoDimensionCode(String content, int size, String fileName) throws IOException {
        save(content, BarcodeFormat.QR_CODE, size, size, fileName);
    }

    private static void save(String content, BarcodeFormat format, int width, int height, String fileName)
            throws IOException {
        try {
            BitmapSaver.saveMonochromeBitmap(BarcodeFactory.toBitmap(
                    BarcodeFactory.encode(content, format, width, height)), fileName);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }
}
