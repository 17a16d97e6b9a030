/*
 * Holds a camera frame's position, size, timestamp, format, rotation and a map of extras, and
 * carries them across a Parcel. writeToParcel and the Parcel constructor must use the same order:
 * seven primitive fields, then the map. A mismatch would shift every later read. CREATOR lets
 * Android rebuild instances on the receiving side.
 */
package com.dralero.smartpos.aidl.qrscan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class CameraBeanZbar implements Parcelable {
    /**
     * x坐标
     */
    private int left;
    /**
     * y坐标
     */
    private int top;
    /**
     * 图片的宽度
     */
    private int width;
    /**
     * 图片的高度
     */
    private int height;
    /**
     * 时间戳
     */
    private long timestamp;
    /**
     * 图像数据的格式
     */
    private int format;
    /**
     * 旋转角度
     */
    private int rotation;

    private HashMap<String,Object> extras = new HashMap<String,Object>();

    /**
     * This is the class's only constructor, so instances come from a Parcel, and the map read here
     * replaces the initial empty extras.
     */
    public CameraBeanZbar(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
        timestamp = in.readLong();
        format = in.readInt();
        rotation = in.readInt();
        // Map values are rebuilt with the class loader of HashMap.
        extras = in.readHashMap(HashMap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(timestamp);
        dest.writeInt(format);
        dest.writeInt(rotation);
        // writeMap throws a RuntimeException if an extras value has a type Parcel cannot marshal.
        dest.writeMap(extras);
    }

    public static final Creator<CameraBeanZbar> CREATOR = new Creator<CameraBeanZbar>() {
        @Override
        public CameraBeanZbar createFromParcel(Parcel in) {
            return new CameraBeanZbar(in);
        }

        @Override
        public CameraBeanZbar[] newArray(int size) {
            return new CameraBeanZbar[size];
        }
    };
}
