/*
 * Describes one element of a print job parsed from a JSON object, and turns its fields into values
 * a printer routine can use. The constructor reads each key separately, so a missing or mistyped
 * key leaves only that field at its default. By content-type, it then sets url to a fixed jpg path
 * or renders a barcode or two-dimension image to a file whose name ends in the caller's num. The
 * getters map the parsed strings and levels to a type code, alignment, font size, height and the
 * content or image path.
 */
package app.print;

import com.tormerix.zxing.encode.BarcodeImageWriter;

import app.log.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintItem {
    private String contentType;
    private Integer size;
    private String content;
    private String position;
    private int offset;
    private int bold;
    private int italic;
    private int height;
    private String url;

    /**
     * num only keeps image file names apart per item: num 2 gives ywm2.bmp or ewm2.bmp.
     */
    public PrintItem(JSONObject jsonObject, int num){
        // org.json's getString and getInt throw JSONException when a key is absent or cannot be
        // converted; the trace is printed and the field keeps null or 0.
        try {
            contentType= jsonObject.getString("content-type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            size = jsonObject.getInt("size");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            content = jsonObject.getString("content");
            Logger.logInfo(getClass(), "获取的content为 = " + content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            position = jsonObject.getString("position");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            offset = jsonObject.getInt("offset");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            bold = jsonObject.getInt("bold");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            italic = jsonObject.getInt("italic");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            height = jsonObject.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // url stays empty for txt and unknown types.
        url = "";
        if (contentType.equals("jpg")) {
            url = getJpgPath(content);
        } else if (contentType.equals("one-dimension")) {
            // For one-dimension codes the size and height levels are replaced by pixel values, so
            // later getters return pixels: size 2 and height 3 become 224 and 110.
            size = resolveWidth(size);
            height = resolveHeight(height);
            String text = String.valueOf(size);
            Logger.logInfo(PrintItem.class, "一维码长度为:" + text);
            Logger.logInfo(PrintItem.class, "一维码高度为:" + height);
            url = createOneDimensionImage(content,size,height,num);
        } else if (contentType.equals("two-dimension")) {
            // A size level of 3 becomes 120 + 2*24 = 168 pixels.
            size = resolveTwoDimensionSize(size);
            url = createTwoDimensionImage(content,size,num);
        }

        String contentlog = contentType;
        Logger.logInfo(PrintItem.class, "content_type:" + contentlog);
        String size1 = String.valueOf(size);
        Logger.logInfo(PrintItem.class, "size:" + size1);
        String content1 = content;
        Logger.logInfo(PrintItem.class, "content:" + content1);
        String position1 = position;
        Logger.logInfo(PrintItem.class, "position:" + position1);
        int offset1 = offset;
        Logger.logInfo(PrintItem.class, "offset:" + offset1);
        int bold1 = bold;
        Logger.logInfo(PrintItem.class, "bold:" + bold1);
        int height1 = height;
        Logger.logInfo(PrintItem.class, "height:" + height1);
        String url1 = url;
        Logger.logInfo(PrintItem.class, "url:" + url1);


    }

    public boolean isBold() {
        if (bold == 1) {
            return true;
        }
        return false;
    }

    /**
     * Text and unknown types return the raw content; image types return the file path, which is
     * empty if rendering failed.
     */
    public String getContentValue() {


        if (contentType.equals("txt")) {
            return content;
        } else if (contentType.equals("jpg")) {
            return url;
        } else if (contentType.equals("one-dimension")) {
            return url;
        } else if (contentType.equals("two-dimension")) {
            return url;
        } else {
            return content;
        }

    }

    /**
     * txt gives 1, jpg 2, one-dimension 3, two-dimension 4, and anything else 0.
     */
    public int getTypeCode() {
        if (contentType.equals("txt")) {
            return 1;
        } else if (contentType.equals("jpg")) {
            return 2;
        } else if (contentType.equals("one-dimension")) {
            return 3;
        } else if (contentType.equals("two-dimension")) {
            return 4;
        } else {
            return 0;
        }

    }

    public int getHeight(){
        // -1 yields 50 and other values pass through; one-dimension items already hold 70, 90 or
        // 110 here, and a missing height key leaves 0, not -1.
        return height == -1 ? 50 : height;
    }

    public  boolean isItalic() {
        if (italic == 1) {
            return true;
        }
        return false;
    }

    /**
     * endsWith also matches longer values, so "align-center" maps to 6 just like "center";
     * anything unmatched falls back to 5, the same as left.
     */
    public int getAlignment() {
        if (position.endsWith("left")) {
            return 5;
        } else if (position.endsWith("center")) {
            return 6;
        } else if (position.endsWith("right")) {
            return 7;
        } else {
            return 5;
        }

    }
    /**
     * For txt, levels 1 to 3 map to 16, 24 and 36, and other numbers are used directly, so 20
     * stays 20. Non-text types return size, which for barcodes the constructor has already set to
     * a pixel width.
     */
    public int getFontSize() {
        if (contentType.equals("txt")) {
            if (size == 1) {
                return 16;
            } else if (size == 2) {
                return 24;
            } else if (size == 3) {
                return 36;
            } else {
                return size;
            }
        } else {
            return size;
        }
    }


    /* Creates the two-dimension code image and returns its path */
    public String createTwoDimensionImage( String content, int widthPixels, int delete) {
        // Only the file name goes to the writer; the returned path is built here. On IOException
        // the trace is printed and an empty path is returned.
        String filePath = "/sdcard/com.android.cuppos_aidl/sign/sign/" + "ewm" + delete + ".bmp";
        File file = new File(filePath);
        try {
            BarcodeImageWriter.createTwoDimensionCode(content, widthPixels, ("ewm" + delete + ".bmp"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return filePath;
    }

    /* Creates the one-dimension code image and returns its path */
    public String createOneDimensionImage(String content, int widthPixel, int height, int delete){
        // Same naming as the two-dimension image, with the prefix "ywm". A failed write returns
        // an empty path.
        String filePath = "/sdcard/com.android.cuppos_aidl/sign/sign/" + "ywm" + delete + ".bmp";
        File file = new File(filePath);
        try {
            BarcodeImageWriter.createOneDimensionCode(content, widthPixel, height, ("ywm" + delete + ".bmp"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return filePath;
    }
    /* Maps the height level to a pixel height */
    public int resolveHeight(int height){


        // Levels 1, 2 and 3 give 70, 90 and 110 pixels; any other value, including 0 from a
        // missing key, gives 70.
        switch(height) {
            case 1:

                return 70;

            case 2:

                return 90;

            case 3:

                return 110;

            default:

                return 70;
        }

    }

    /* Maps the size level to a pixel width */
    public int resolveWidth(int size) {

        // Each level adds 112 pixels, so 1, 2 and 3 give 112, 224 and 336; other values fall back
        // to 112.
        switch(size) {
            case 1:
            case 2:
            case 3:
                return 112*size;

            default:
                return 112;
        }

    }

    /*
     * Maps the size level to the two-dimension code image size.
     * */
    public int resolveTwoDimensionSize(int size){
        // Each level above 1 adds 24 pixels to 120, so level 8 gives 120 + 7*24 = 288; values
        // outside 1 to 8 give 120.
        switch (size){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 120+(size-1)*(16+8);
            default:
                return 120;
        }
    }

    /**
     * The content argument does not change the result; every jpg item resolves to the same jpg.bmp
     * path.
     */
    public String getJpgPath(String content){
        String filePath = "/sdcard/com.android.cuppos_aidl/sign/sign/" + "jpg.bmp";
        return filePath;
    }

}
