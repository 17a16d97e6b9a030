package com.tormerix.zxing.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/** 条码位图: one-dimension (Code 128) and two-dimension (QR) codes as black-on-white bitmaps for the printer. */
public class BarcodeFactory {

    /**
     * 生成一维码
     * @param content 条码内容
     * @param width 宽度(点), a code that needs more is as wide as it needs
     * @param height 高度(点)
     */
    public static Bitmap createOneDimensionCode(String content, int width, int height) {
        try {
            return toBitmap(encode(content, BarcodeFormat.CODE_128, width, height));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 生成二维码
     * @param content 二维码内容
     * @param size 边长(点)
     */
    public static Bitmap createTwoDimensionCode(String content, int size) {
        try {
            return toBitmap(encode(content, BarcodeFormat.QR_CODE, size, size));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static BitMatrix encode(String content, BarcodeFormat format, int width, int height) throws WriterException {
        return new MultiFormatWriter().encode(content, format, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
