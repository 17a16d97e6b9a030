package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.services.ServiceManager;
import com.tormerix.verify.DataVerify;

import app.log.Logger;
import pos.printer.PrintParams;

import java.io.UnsupportedEncodingException;

public class DataCollecter {
    static {
        try {
            // Catching Throwable also covers UnsatisfiedLinkError. If loading fails the class
            // still loads, but calls to the native methods will throw.
            System.loadLibrary("bw_printer_collecter");
            Logger.logInfo(DataVerify.class, "存在bw_printer_collecter库");
            ServiceManager.getInstence().setPrintLibLoaded(true);
        } catch (Throwable e) {
            Logger.logInfo(DataVerify.class, "无bw_printer_collecter库");
            ServiceManager.getInstence().setPrintLibLoaded(false);
        }
    }

    // 调用即触发静态初始化（加载本地库）
    public static void init(){};

    public static native byte[] GetPrintDataByFontType(int format, byte[] content, int clen, int lineSpace, int align,
                                                              int intensity, int fontType) ;
    public static native byte[] GetPrintDataByFontTypeNoFeed(int format, byte[] content, int clen, int lineSpace, int align,
                                                                    int intensity, int fontType) ;
    //uncompressed binarized
    public static byte[] bitmapToBytes(Bitmap bitmap, PrintParams printParams) {
        // Each row is 48 bytes, which is 384 dots. The buffer holds the bitmap height plus the
        // line space in rows, and the extra rows stay zero, giving blank lines after the image.
        byte[] realBmp = new byte[(bitmap.getHeight() + printParams.getLinespace()) * 48];
        int pixwidth = bitmap.getWidth();
        int pixheight = bitmap.getHeight();
        Logger.logInfo(DataCollecter.class, "pixwidth " + pixwidth);
        Logger.logInfo(DataCollecter.class, "pixheight " + pixheight);
        // Bytes needed per pixel row, rounded up. A 100-pixel-wide bitmap needs (100 + 7) / 8 = 13
        // bytes.
        int linewidth = (pixwidth + 7) / 8; // 8位为一个字节
        Logger.logInfo(DataCollecter.class, "linewidth " + linewidth);
        int content = 0;
        int align = printParams.getAlign();
        // content is the starting byte offset inside each 48-byte row: 0 for align 0, centred for
        // 1, flush right for 2. Any other align value leaves it at 0. For example, a 13-byte image
        // centred starts at (48 - 13) / 2 = 17, and an image wider than 48 bytes is clamped to
        // offset 0.
        switch (align) {
            case 0:
                content = 0;
                break;
            case 1:
                content = Math.max(0, (48 - linewidth) / 2);
                break;
            case 2:
                content = Math.max(0, 48 - linewidth);
                break;
        }

        for (int j = 0; j < pixheight; j++) {
            // The second condition stops at byte 47 of the row. Wide or offset images are clipped
            // on the right instead of spilling into the next row.
            for (int i = 0; i < pixwidth && content + i / 8 < 48; i++) {
                int val = 0;
                int pixel = bitmap.getPixel(i, j);
                int red = (pixel & 0x00ff0000) >> 16;
                int green = (pixel & 0x0000ff00) >> 8;
                int blue = (pixel & 0x000000ff);
                // Luminance uses 30/59/11 weights, and a gray value of 95 or less prints as a dot.
                // Alpha is ignored, so a fully transparent pixel with zero colour channels also
                // prints.
                int gray = (red * 30 + green * 59 + blue * 11) / 100;
                if (gray <= 95) {
                    val = 1;
                }
                // The most significant bit holds the leftmost pixel: pixel i = 0 sets bit 7 and i
                // = 7 sets bit 0.
                realBmp[content + j * 48 + i / 8] |= val << (7 - i % 8);
            }
        }
        return realBmp;
    }

    /**
     * Returns null when either argument is null. isNoFeed picks between the two native variants,
     * and the zoom value is passed as the native intensity argument.
     */
    public static byte[] textToPrintData(String text, PrintParams printParams) {
        if (text == null || printParams == null) {
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = text.getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.logError(DataCollecter.class, "准备获取TEXT数据！！！！");
        if (printParams.isNoFeed()) {
            Logger.logError(DataCollecter.class, "NoFeed！！！！");
            return GetPrintDataByFontTypeNoFeed(printParams.getFormat(), bytes, bytes.length, printParams.getLinespace(), printParams.getAlign(),
                    printParams.getZoom(), printParams.getFontType());
        } else {
            return GetPrintDataByFontType(printParams.getFormat(), bytes, bytes.length, printParams.getLinespace(), printParams.getAlign(),
                    printParams.getZoom(), printParams.getFontType());
        }

    }
}
