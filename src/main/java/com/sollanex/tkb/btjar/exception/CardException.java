/*
 * Checked exception carrying a String error code. Through the four-argument constructor only, it
 * also carries the hex of the command that was sent and of the reply that came back.
 */
package com.sollanex.tkb.btjar.exception;

public class CardException extends Exception {
	private String mErrorCode;
	/**
	 * apduHex and recvHex stay null unless the four-argument constructor set them, since no
	 * setters exist.
	 */
	private String apduHex,recvHex;
	
	private static final long serialVersionUID = 1L;

	public String getApduHex() {
		return apduHex;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getRecvHex() {
		return recvHex;
	}

	public CardException(String detailMessage, Throwable throwable, String mErrorCode) {
		super(detailMessage, throwable);
		this.mErrorCode = mErrorCode;
	}

	public CardException(Throwable throwable, String mErrorCode) {
		super(throwable);
		this.mErrorCode = mErrorCode;
	}

	public CardException(String mErrorCode, String detailMessage, String apduHex, String recvHex) {
		super(detailMessage);
		this.mErrorCode = mErrorCode;
		this.apduHex = apduHex;
		this.recvHex = recvHex;
	}

	public CardException(String errorCode, String detailMessage) {
		super(detailMessage);
		this.mErrorCode = errorCode;
	}

	public CardException(String errorCode) {
		super();
		this.mErrorCode = errorCode;
	}

}
