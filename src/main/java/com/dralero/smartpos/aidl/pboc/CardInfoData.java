/*
 * Carries a single card-information string across processes as an Android Parcelable.
 * writeToParcel writes that one string, the private Parcel constructor reads it back in the same
 * place, and CREATOR rebuilds instances through that constructor.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInfoData implements Parcelable {

    private String cardInfo;

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cardInfo);
    }

    public CardInfoData(){

    }

    private CardInfoData(Parcel in) {
        this.cardInfo = in.readString();
    }

    public static final Creator<CardInfoData> CREATOR = new Creator<CardInfoData>() {
        @Override
        public CardInfoData createFromParcel(Parcel source) {
            return new CardInfoData(source);
        }

        @Override
        public CardInfoData[] newArray(int size) {
            return new CardInfoData[size];
        }
    };
}
