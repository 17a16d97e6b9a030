/*
 * Carries PIN entry parameters between app and service as a Parcelable: a fixed block of bytes,
 * strings, ints and two boxed Booleans, followed by a variable tail. The tail holds zero, two or
 * three Boolean presence flags and then an optional extras map. The writer chooses how many flags
 * to emit from the service's parcel version. No version field is sent, so the reader infers the
 * flag count from how many bytes remain in the parcel.
 */
package com.dralero.smartpos.aidl.pinpad;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import smartpos.sdk.service.common.ParcelUtils;
import smartpos.sdk.service.common.ServiceManager;

import java.util.HashMap;

public class PinInfo implements Parcelable {

	private byte pinType;

	private String pinKeyId;

	private byte pinMode;

	private byte pinFlagI;
	private byte pinFlagJ;
	private byte pinFlagK;
	private byte pinFlagN;
	private byte pinFlagO;

	private int pinLength;
	private int pinTimeout;
	private int pinFormat = 1;

	private String cardNumber;
	private boolean supportsOnline;
	private boolean supportsOffline;

	private String pinData;
	private HashMap<String, Object> extras = new HashMap<String, Object>();;
	
	private boolean hasPinBlock;
	
	private boolean hasKsn;
	
	private boolean hasExtra;

	public static final Parcelable.Creator<PinInfo> CREATOR = new Parcelable.Creator<PinInfo>() {
		@Override
		public PinInfo createFromParcel(Parcel in) {
			return new PinInfo(in);
		}

		@Override
		public PinInfo[] newArray(int size) {
			return null;
		}
	};

	/**
	 * Fixed fields are read in the same order writeToParcel writes them, so any change on one side
	 * must be mirrored on the other.
	 */
	public PinInfo(Parcel in) {
		pinType = in.readByte();
		pinMode = in.readByte();
		pinKeyId = in.readString();
		pinData = in.readString();
		pinLength = in.readInt();
		pinTimeout = in.readInt();
		cardNumber = in.readString();
		pinFlagI = in.readByte();
		pinFlagJ = in.readByte();
		pinFlagK = in.readByte();
		// supportsOnline and supportsOffline travel as tagged values through readValue, placed
		// between pinFlagK and pinFlagN.
		supportsOnline = (Boolean) in.readValue(Boolean.class.getClassLoader());
		supportsOffline = (Boolean) in.readValue(Boolean.class.getClassLoader());
		pinFlagN = in.readByte();
		pinFlagO = in.readByte();
		pinFormat = in.readInt();
		// The remaining byte count decides how many trailing flags were written. The threshold is
		// 24 on a device listing arm64-v8a and 16 otherwise. With a threshold of 24, 20 remaining
		// bytes reads no flags, 30 reads two and 50 reads three.
		int dataA = in.dataPosition();
		int dataB = in.dataSize();
		boolean is64 = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			for (String abi : android.os.Build.SUPPORTED_ABIS) {
				if (abi.equals("arm64-v8a")) {
					is64 = true;
					break;
				}
			}
		}
		int flag = is64 ? 24 : 16;
		Log.d("lhw2", "dataA:" + (dataB - dataA));
		// 只有pinBlock
		if (dataB - dataA <= flag) {
			// No flags are read in this branch, so the values are set directly: pin block and
			// extra present, KSN absent.
			hasPinBlock = true;
			hasKsn = false;
			hasExtra = true;
		} else if (dataB - dataA <= flag + 16) {
			// 有pinBlock和ksn
			hasPinBlock = (Boolean) in.readValue(Boolean.class.getClassLoader());
			hasKsn = (Boolean) in.readValue(Boolean.class.getClassLoader());
			hasExtra = true;
		} else {
			// 有pinBlock、ksn和extra
			hasPinBlock = (Boolean) in.readValue(Boolean.class.getClassLoader());
			hasKsn = (Boolean) in.readValue(Boolean.class.getClassLoader());
			hasExtra = (Boolean) in.readValue(Boolean.class.getClassLoader());
		}
		if(ParcelUtils.hasExtras(in)){
			extras = in.readHashMap(HashMap.class.getClassLoader());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int f) {
		dest.writeByte(pinType);
		dest.writeByte(pinMode);
		dest.writeString(pinKeyId);
		dest.writeString(pinData);
		dest.writeInt(pinLength);
		dest.writeInt(pinTimeout);
		dest.writeString(cardNumber);
		dest.writeByte(pinFlagI);
		dest.writeByte(pinFlagJ);
		dest.writeByte(pinFlagK);
		dest.writeValue(supportsOnline);
		dest.writeValue(supportsOffline);
		dest.writeByte(pinFlagN);
		dest.writeByte(pinFlagO);
		dest.writeInt(pinFormat);

		// Falls back to version 2 (three flags) when the service call throws. A version other than
		// 1 or 2 writes no flags at all.
		int version = 2;
		try {
			version = ServiceManager.getInstance(null).getParcelVersion();
		} catch (Exception e) {
			// 获取失败时按默认版本2处理
		}
		Log.d("Lql", version + "");

		// Version 1 writes the hasPinBlock and hasKsn flags, and version 2 adds hasExtra. The
		// constructor's size check must land in the matching branch.
		if (version == 1) {
			dest.writeValue(hasPinBlock);
			dest.writeValue(hasKsn);
		} else if (version == 2) {
			dest.writeValue(hasPinBlock);
			dest.writeValue(hasKsn);
			dest.writeValue(hasExtra);
		}
		// The extras map follows the flags only for service version names sorting at or above
		// 3.1.0, the same rule MacInfo uses.
		if(ServiceManager.getInstance(null).getVersionName().compareTo("3.1.0") >= 0){
			dest.writeMap(extras);
		}
	}
}
