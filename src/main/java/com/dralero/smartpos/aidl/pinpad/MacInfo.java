/*
 * Carries three single-byte settings, a data string, a key string and an optional extras map
 * across a Binder call as a Parcelable. The Parcel constructor and writeToParcel must keep the
 * same field order. The extras map is the only part whose presence depends on the service version.
 */
package com.dralero.smartpos.aidl.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

import smartpos.sdk.service.common.ParcelUtils;
import smartpos.sdk.service.common.ServiceManager;

import java.util.HashMap;

public class MacInfo implements Parcelable{
	
	/**
	 * Reads type, mode, flag, data and key in exactly the order writeToParcel writes them. extras
	 * stays an empty map unless ParcelUtils.hasExtras returns true.
	 */
	public MacInfo(Parcel in) {
		macType = in.readByte();
		macMode = in.readByte();
		macFlag = in.readByte();
		data = in.readString();
		key = in.readString();
		if(ParcelUtils.hasExtras(in)){
			extras = in.readHashMap(HashMap.class.getClassLoader());
		}
	}

	public static final Parcelable.Creator<MacInfo> CREATOR = new Parcelable.Creator<MacInfo>() {
		@Override
		public MacInfo createFromParcel(Parcel in) {
			return new MacInfo(in);
		}

		@Override
		public MacInfo[] newArray(int size) {
			return null;
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}

	private byte macType;
	private byte macFlag;
	private String data = null;
	private String key = null;
	private byte macMode;
	private HashMap<String, Object> extras = new HashMap<String, Object>();

	
	@Override
	public void writeToParcel(Parcel dest, int f) {
		dest.writeByte(macType);
		dest.writeByte(macMode);
		dest.writeByte(macFlag);
		dest.writeString(data);
		dest.writeString(key);
		// The map is appended only when the service version name sorts at or above 3.1.0 under
		// String.compareTo, so the reader has to test for it rather than assume it.
		if(ServiceManager.getInstance(null).getVersionName().compareTo("3.1.0") >= 0){
			dest.writeMap(extras);
		}
	}
}
