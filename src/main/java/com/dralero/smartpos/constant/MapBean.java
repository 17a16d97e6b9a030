/*
 * Carries one string-keyed map across a Parcel. writeToParcel writes data with writeMap, and the
 * Parcel constructor reads it back in place of the initial empty map.
 */
package com.dralero.smartpos.constant;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MapBean implements Parcelable {

    public HashMap<String,Object> data = new HashMap<String,Object>();

    public MapBean(Parcel in) {
        // Values must be types Parcel can marshal, and they are rebuilt with HashMap's class
        // loader.
        data = in.readHashMap(HashMap.class.getClassLoader());
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keeps the empty map for callers that fill data directly.
     */
    public MapBean() {
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeMap(data);
    }
    public static final Creator<MapBean> CREATOR = new Creator<MapBean>() {
        @Override
        public MapBean createFromParcel(Parcel in) {
            return new MapBean(in);
        }

        @Override
        public MapBean[] newArray(int size) {
            return new MapBean[size];
        }
    };
}
