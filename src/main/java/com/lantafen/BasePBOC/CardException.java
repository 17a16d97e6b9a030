/*
 * Carries a string error code through card operations, optionally with a message or cause. Only
 * the four-string constructor also records the hex of the command sent and the response received;
 * every other constructor leaves both null, so callers of getApduHex and getRecvHex must handle
 * null.
 */
package com.lantafen.BasePBOC;

public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    private String mErrorCode;
    private String apduHex;
    private  String recvHex;


    public String getApduHex() {
        return apduHex;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getRecvHex() {
        return recvHex;
    }

    public CardException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public CardException(String message, Throwable cause, String errorCode) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public CardException(Throwable cause, String errorCode) {
        super(cause);
        mErrorCode = errorCode;
    }

    /**
     * Use this form when a card exchange fails, so the failing command and its raw reply travel
     * with the error.
     */
    public CardException(String errorCode, String message, String apdu, String recv) {
        super(message);
        mErrorCode = errorCode;
        apduHex = apdu;
        recvHex = recv;
    }

    public CardException(String errorCode) {
        mErrorCode = errorCode;
    }
}
