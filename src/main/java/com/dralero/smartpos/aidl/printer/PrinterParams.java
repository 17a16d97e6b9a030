/*
 * Describes one item to print (text, a blank feed, a one- or two-dimensional code, or an image)
 * and carries it across Binder as a Parcelable. Every instance starts from the same defaults, set
 * both by the no-argument constructor and at the start of the Parcel constructor. The parcel holds
 * a common header of content type, alignment and content string, then a block chosen by the
 * content type, then a fixed three-byte reserved array. Fields outside the chosen block are not
 * sent and keep their defaults on the receiving side.
 */
package com.dralero.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打印机参数类，用于添加打印内容
 *
 */
public class PrinterParams implements Parcelable {
    /**
     * Sets the same values as the field initializers; (int) (3.0 * 8) gives a font size of 24.
     * image stays null, and imageWidth, imageHeight and feedHeight stay 0.
     */
    public PrinterParams() {
        contentType = ContentType.TEXT;
        align = TextAlignment.LEFT;
        fontType = FontType.DEFAULT;
        content = "";
        fontSize = (int) (3.0 * 8);
        bold = false;
        italic = false;
        underline = false;
        lineSpacing = 28;
        leftMargin = 0;
        rightMargin = 0;
        charSpacing = 0;
        copies = 1;
        invert = false;
        reverse = false;
        highlight = false;
        rotate = false;
        wrap = false;
        barcodeWidth = 200;
        barcodeHeight = 50;
        qrSize = 250;
        extraData = new byte[3];
    }

    /**
     * 内容类型
     */
    public enum ContentType {
        TEXT, // 打印文本
        FEED_LINE, // 空行
        BARCODE, // 一维码
        QRCODE, // 二维码
        IMAGE // 图片
    }

    /**
     * 对齐方式
     */
    public enum TextAlignment {
        LEFT, // 左对齐
        CENTER, // 居中
        RIGHT, // 居右
        OTHER
    }

    /**
     * 字库类型
     */
    public enum FontType {
        DEFAULT, //默认字库
        MSYH, //微软雅黑
        KAITI, //楷体
        SIMSUN, //宋体
        FANGSONG //仿宋体
    }

    private ContentType contentType = ContentType.TEXT; // 内容类型
    private TextAlignment align = TextAlignment.LEFT; // 对齐方式
    private FontType fontType = FontType.DEFAULT; // 字库类型
    private String content = ""; // 打印内容
    private int fontSize = 3 * 8; // 字号
    private boolean bold = false; // 是否粗体
    private boolean italic = false; // 是否斜体
    private boolean underline = false; // 是否下划线
    private int lineSpacing = 28; // 行间距
    private int leftMargin = 0; // 左边界
    private int rightMargin = 0; // 右边界
    private int charSpacing = 0; // 字符之间的距离
    private int copies = 1; // 打印份数
    private boolean invert = false; // 是否倒打
    private boolean reverse = false; // 是否反白
    private boolean highlight = false; // 是否醒目
    private boolean rotate = false; // 是否旋转
    private boolean wrap = false; // 是否换行
    private int barcodeWidth = 200; // 一维码宽度
    private int barcodeHeight = 50; // 一维码高度
    private int qrSize = 250; // 二维码尺寸
    /**
     * The three reserved bytes are written and read at the tail for every content type. The reader
     * fills this existing array, so its length must stay 3 on both ends.
     */
    private byte[] extraData = new byte[3]; // 保留字段
    private Bitmap image;
    private int imageWidth; // 图片宽度
    private int imageHeight; // 图片高度
    private int feedHeight; // 走纸长度

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PrinterParams> CREATOR = new Parcelable.Creator<PrinterParams>() {
        @Override
        public PrinterParams createFromParcel(Parcel in) {

            return new PrinterParams(in);
        }

        @Override
        public PrinterParams[] newArray(int size) {
            return null;
        }
    };

    /**
     * Resets every field to its default first, so fields outside the block for the content type
     * keep those values. For example, a BARCODE parcel yields fontSize 24 and qrSize 250.
     */
    public PrinterParams(Parcel in) {
        contentType = ContentType.TEXT;
        align = TextAlignment.LEFT;
        fontType = FontType.DEFAULT;
        content = "";
        fontSize = (int) (3.0 * 8);
        bold = false;
        italic = false;
        underline = false;
        lineSpacing = 28;
        leftMargin = 0;
        rightMargin = 0;
        charSpacing = 0;
        copies = 1;
        invert = false;
        reverse = false;
        highlight = false;
        rotate = false;
        wrap = false;
        barcodeWidth = 200;
        barcodeHeight = 50;
        qrSize = 250;
        extraData = new byte[3];

        // The header comes first for every type, so contentType is known before the branch that
        // decides what follows.
        contentType = (ContentType) in.readValue(ContentType.class
                .getClassLoader());
        align = (TextAlignment) in.readValue(TextAlignment.class
                .getClassLoader());
        content = in.readString();

        // Each branch must read the same fields in the same order as the matching branch in
        // writeToParcel. In the TEXT block, rightMargin comes after the eight Booleans, not beside
        // leftMargin.
        if (contentType == ContentType.TEXT) {
            fontType = (FontType) in.readValue(FontType.class.getClassLoader());
            fontSize = in.readInt();
            lineSpacing = in.readInt();
            leftMargin = in.readInt();
            charSpacing = in.readInt();
            copies = in.readInt();

            bold = (Boolean) in.readValue(Boolean.class.getClassLoader());
            italic = (Boolean) in.readValue(Boolean.class.getClassLoader());
            underline = (Boolean) in.readValue(Boolean.class.getClassLoader());
            invert = (Boolean) in.readValue(Boolean.class.getClassLoader());
            reverse = (Boolean) in.readValue(Boolean.class.getClassLoader());
            highlight = (Boolean) in.readValue(Boolean.class.getClassLoader());
            rotate = (Boolean) in.readValue(Boolean.class.getClassLoader());
            wrap = (Boolean) in.readValue(Boolean.class.getClassLoader());
            rightMargin = in.readInt();
        } else if (contentType == ContentType.BARCODE) {
            barcodeWidth = in.readInt();
            barcodeHeight = in.readInt();
        } else if (contentType == ContentType.QRCODE) {
            qrSize = in.readInt();
        } else if (contentType == ContentType.IMAGE) {
            // Rebuilds the Bitmap with Bitmap.CREATOR from the bytes written by
            // image.writeToParcel, ahead of its width and height ints.
            image = Bitmap.CREATOR.createFromParcel(in);
            imageWidth = in.readInt();
            imageHeight = in.readInt();
        } else if (contentType == ContentType.FEED_LINE) {
            // FEED_LINE carries only the feed height.
            feedHeight = in.readInt();
        }
        // Reads into the preallocated three-byte array, and Parcel.readByteArray throws if the
        // written array has a different length.
        in.readByteArray(extraData);
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        // Writes the header, then only the fields that belong to contentType. Setting barcodeWidth
        // on a TEXT item therefore has no effect on the receiver.
        dest.writeValue(contentType);
        dest.writeValue(align);
        dest.writeString(content);

        if (contentType == ContentType.TEXT) {
            dest.writeValue(fontType);
            dest.writeInt(fontSize);
            dest.writeInt(lineSpacing);
            dest.writeInt(leftMargin);
            dest.writeInt(charSpacing);
            dest.writeInt(copies);

            dest.writeValue(bold);
            dest.writeValue(italic);
            dest.writeValue(underline);
            dest.writeValue(invert);
            dest.writeValue(reverse);
            dest.writeValue(highlight);
            dest.writeValue(rotate);
            dest.writeValue(wrap);
            dest.writeInt(rightMargin);
        } else if (contentType == ContentType.BARCODE) {
            dest.writeInt(barcodeWidth);
            dest.writeInt(barcodeHeight);
        } else if (contentType == ContentType.QRCODE) {
            dest.writeInt(qrSize);
        } else if (contentType == ContentType.IMAGE) {
            if (image == null) {
                try {
                    throw new Exception("bitmap不能为空");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The Bitmap flattens itself at this point, and the constructor reads it back from the
            // same position.
            image.writeToParcel(dest, f);
            dest.writeInt(imageWidth);
            dest.writeInt(imageHeight);
        } else if (contentType == ContentType.FEED_LINE) {
            // Feed height is the only field in the FEED_LINE block, and the reserved bytes follow
            // it.
            dest.writeInt(feedHeight);
        }
        dest.writeByteArray(extraData);
    }
}
