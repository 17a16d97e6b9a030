/*
 * Holds the state of one transaction in memory: amounts, batch and trace numbers, card data,
 * payload bytes, response text and several flags. Values live only in fields reached through
 * getters and setters. The constructor sets the defaults and opens the same private "term_file"
 * preferences that TermSettings writes to. Arrays and lists passed in are kept by reference,
 * except the payload, which is copied.
 */
package app.terminal;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.List;

public class TransContext {

    /**
     * Private copy made by setPayload, or null; changes to the caller's array after the call do
     * not reach it.
     */
    private byte[] payload;

    private String batchNumber;
    /**
     * Batch and trace numbers are strings, null until their setters run.
     */
    private String traceNumber;
    private int retryCount;
    private String responseText;
    private int pinLength;
    private int keyIndex;
    /**
     * Kept by reference: getCardData returns the same array that was passed to setCardData, so
     * changes on either side are shared.
     */
    private byte[] cardData;
    /**
     * The list passed to setTracks is stored as is, not copied.
     */
    private List<String> tracks;
    private String authCode;

    private String lastTransactionId;
    private boolean online;
    private int offlineCount;

    private boolean reversal;

    /**
     * Money values are kept as strings. amount starts empty, and balance starts at "0.00" until
     * setBalance replaces it.
     */
    private String amount;

    private String balance;
    /**
     * Null until setSettings is called, so callers of getSettings must handle null.
     */
    private TransParamsIntent settings;
    /**
     * Starts at 1, set by the constructor.
     */
    private int slotIndex;
    private String merchantName;
    private boolean signatureRequired;
    private boolean printEnabled;
    private boolean offlineMode;
    private boolean voidAllowed;
    private boolean contactlessEnabled;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setTipAmount(String secondAmount) {
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setTracks(List<String> track) {
        this.tracks = track;
    }


    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public void setAutoPrint(boolean b) {
    }

    /**
     * Stored exactly as given; nothing here increments or formats it.
     */
    public void setTraceNumber(String nextTraceNum) {
        this.traceNumber = nextTraceNum;
    }

    public void setRetryCount(int retryCcount) {
        this.retryCount = retryCcount;
    }

    public void setCardData(byte[] cardData) {

        this.cardData = cardData;
    }

    public void setMaxAmountLimit(int maxLimit) {
    }

    public void setMinAmountLimit(int minLimit) {
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setOperatorId(String operator) {
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
    }

    /**
     * null clears the payload. Otherwise a new array of the same length is filled, so a 16-byte
     * input yields an independent 16-byte copy and a zero-length input yields an empty array.
     */
    public void setPayload(byte[] pinbyteData) {
        if (pinbyteData == null) {
            this.payload = null;
        } else {
            this.payload = new byte[pinbyteData.length];
            System.arraycopy(pinbyteData, 0, this.payload, 0, pinbyteData.length);
        }
    }

    public void setPrintTitle(String title) {
    }

    public void setNote(String costTime) {
    }

    /**
     * Replaces the count outright; it starts at 0 from the constructor.
     */
    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    public void setVoidAllowed(boolean b) {
        this.voidAllowed = b;
    }

    public void setSignatureRequired(boolean b) {
        this.signatureRequired = b;
    }

    public void setOptionFlag(boolean b) {
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public String getBalance() {
        return this.balance;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public TransParamsIntent getSettings() {
        return settings;
    }

    public String getAmount() {
        return amount;
    }

    public String getLastTransactionId() {
        return lastTransactionId;
    }

    /**
     * Every flag starts false except contactlessEnabled, which starts true. The counter starts at
     * 0, and lastTransactionId and merchantName start empty.
     */
    public TransContext(Context context) {
        new BigInteger("0");
        lastTransactionId = "";
        online = false;
        offlineCount = 0;
        reversal = false;
        int defaultFlag = CommonConstants.FLAG_ONE;
        amount = "";
        balance = "0.00";
        settings = null;
        slotIndex = 1;
        merchantName = "";
        signatureRequired = false;
        printEnabled = false;
        offlineMode = false;
        voidAllowed = false;
        contactlessEnabled = true;
        this.appContext = context;
        // Opens the same private "term_file" store as TermSettings, so both see the same entries.
        this.prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
        this.prefs.edit();

    }

    private Context appContext;
    private SharedPreferences prefs;

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public byte[] getCardData() {
        return cardData;
    }

    public String getAuthCode() {
        return authCode;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getPinLength() {
        return pinLength;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getOfflineCount() {
        return offlineCount;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isReversal() {
        return reversal;
    }

    public boolean isVoidAllowed() {
        return voidAllowed;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public boolean isContactlessEnabled() {
        return contactlessEnabled;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isPrintEnabled() {
        return printEnabled;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Stores the reference, so extras added to that intent later are visible through getSettings.
     */
    public void setSettings(TransParamsIntent settings) {
        this.settings = settings;
    }

    public void setSecondaryAmount(String s) {
    }

    /**
     * These start null, or false for termAttrInit, until a setter runs.
     */
    private String cardNumber;
    private String receiptText;
    private boolean termAttrInit;

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public boolean isTermAttrInit() {
        return termAttrInit;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setEcSupported(boolean ecSupported) {
    }

    public void setExpiryDate(String expiryDate) {
    }

    public void setFallback(boolean fallback) {
    }

    public void setReaderType(int readerType) {
    }

    public void setTvr(String tvr) {
    }
}
