/*
 * Checked exception that carries an int error code alongside the usual message and cause. The
 * constants give the codes 1000 to 1004 for callers to pass in.
 */
package com.sollanex.tkb.btjar.exception;

public class BTException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int BLUETOOTH_ERROR_CODE_1000 = 1000;
	public static final int BLUETOOTH_ERROR_CODE_1001 = 1001;
	public static final int BLUETOOTH_ERROR_CODE_1002 = 1002;
	public static final int BLUETOOTH_ERROR_CODE_1003 = 1003;
	public static final int BLUETOOTH_ERROR_CODE_1004 = 1004;
	/**
	 * Every constructor sets this, because each one requires a code. It can be replaced later
	 * through setmErrorCode.
	 */
	private int mErrorCode;

	public BTException(int mErrorCode) {
		super();
		this.mErrorCode = mErrorCode;
	}

	public int getmErrorCode() {
		return mErrorCode;
	}

	public void setmErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

	public BTException(String detailMessage, int mErrorCode) {
		super(detailMessage);
		this.mErrorCode = mErrorCode;
	}

	public BTException(String detailMessage, Throwable throwable, int mErrorCode) {
		super(detailMessage, throwable);
		this.mErrorCode = mErrorCode;
	}

	public BTException(Throwable throwable, int mErrorCode) {
		super(throwable);
		this.mErrorCode = mErrorCode;
	}

}
