/*
 * Describes one printable text item (text, column count, style flags, alignment, spacing, print
 * mode and character size) and moves it across Binder as a Parcelable. The constructor and
 * writeToParcel walk the same twelve fields in the same order. Ints are written directly, while
 * Booleans and enums go through writeValue and are cast back on read.
 */
package com.dralero.smartpos.aidl.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintDataObject implements Parcelable {

	private String text = null;
	private int columns = 8;
	private boolean bold = false;
	public Alignment align = Alignment.LEFT;
	private boolean underline = false;
	private boolean wrap = true;
	private int lineHeight = 29;
	private int offset = 0;
	private int feedLines = 0;
	private boolean reverse = false;
	private PrintMode printMode = PrintMode.DEFAULT;
	private CharSize charSize = CharSize.DEFAULT;

	public enum Alignment {
		LEFT, CENTER, RIGHT
	}

	public enum PrintMode {
		DEFAULT, AUTO, DEFAULT_CENTER, AUTO_CENTER
	}

	public enum CharSize {
		DEFAULT, DOUBLE_HIGH, DOUBLE_WIDTH, DOUBLE_HIGH_WIDTH
	}

	public static final Parcelable.Creator<PrintDataObject> CREATOR = new Parcelable.Creator<PrintDataObject>() {
		@Override
		public PrintDataObject createFromParcel(Parcel in) {
			return new PrintDataObject(in);
		}

		@Override
		public PrintDataObject[] newArray(int size) {
			return null;
		}
	};

	/**
	 * Each value is read from the position writeToParcel put it in. Swapping any two lines on one
	 * side shifts every later field.
	 */
	public PrintDataObject(Parcel in) {
		text = in.readString();
		columns = in.readInt();
		bold = (Boolean) in.readValue(Boolean.class.getClassLoader());
		align = (Alignment) in.readValue(Alignment.class.getClassLoader());
		underline = (Boolean) in.readValue(Boolean.class.getClassLoader());
		wrap = (Boolean) in.readValue(Boolean.class.getClassLoader());
		lineHeight = in.readInt();
		offset = in.readInt();
		feedLines = in.readInt();
		reverse = (Boolean) in.readValue(Boolean.class.getClassLoader());
		printMode = (PrintMode) in.readValue(PrintMode.class.getClassLoader());
		charSize = (CharSize) in.readValue(CharSize.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans and enums go through writeValue rather than writeInt, so each carries the type tag
	 * that the constructor's readValue expects.
	 */
	@Override
	public void writeToParcel(Parcel dest, int f) {
		dest.writeString(text);
		dest.writeInt(columns);
		dest.writeValue(bold);
		dest.writeValue(align);
		dest.writeValue(underline);
		dest.writeValue(wrap);
		dest.writeInt(lineHeight);
		dest.writeInt(offset);
		dest.writeInt(feedLines);
		dest.writeValue(reverse);
		dest.writeValue(printMode);
		dest.writeValue(charSize);
	}
}
