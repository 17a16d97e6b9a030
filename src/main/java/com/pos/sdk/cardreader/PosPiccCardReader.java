package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

import java.util.Objects;

/**
 * Client-side wrapper over the remote PICC reader service. Every call needs a successful open() on
 * this instance first. Before that, a call logs and returns -1 or null without reaching the
 * service.
 */
public class PosPiccCardReader {
    /** Detect card with iso14443 style */
    public static final int CARDREADER_DETECT_MODE_ISO14443     = 0;
    /** Detect card with EMV style */
    public static final int CARDREADER_DETECT_MODE_EMV         = 1;
    /**
     * Detect modes A and B are the character codes of 'A' and 'B'. They sit beside the 0/1 style
     * constants, but detect() takes a String mode.
     */
    public static final int CARDREADER_DETECT_MODE_A           = 0x41;          /* 'A' */
    public static final int CARDREADER_DETECT_MODE_B           = 0x42;          /* 'B' */

    private static final String TAG = "PosPiccCardReader";
    private IPosPiccCardReaderImpl mCardReader;
    /**
     * This flag tracks only what this instance has seen. It is set when open returns 0 and cleared
     * when close returns 0. A failing or throwing call leaves it unchanged.
     */
    private boolean mDeviceOpened;
    /**
     * One token per instance is passed to both open and close, so both calls present the same
     * identity to the service.
     */
    private IBinder mCb;

    protected PosPiccCardReader(IBinder cardReaderBinder) {
        mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(cardReaderBinder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Close the picc card reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int close() {
        // A null binder gives a null interface here. That throws NullPointerException instead of
        // returning an error code.
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            // Local rejections return -1, so callers cannot tell them apart from a service result
            // of -1.
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            if (ret == 0) {
                mDeviceOpened = false;
            }
        } catch (RemoteException e) {
            // A lost connection is only printed. The method returns -1 and the instance stays
            // marked open, so close can be called again.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Detect card without a specific mode.
     *
     * @return 0 if call successful, or negative errorno code.
     * @see PosPiccCardReader#detect(String)
     */
    public int detect() {
        // A null mode is passed through, leaving the choice of detection style to the service.
        return detect(null);
    }

    /**
     * Get reader's info.
     *
     * @return card reader's info.
     * @see PosCardReaderInfo
     */
    public PosCardReaderInfo getCardReaderInfo() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return null;
        }
        try {
            return mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get current operation type.
     *
     * @return Operation type,
     *         if call fail, return -1.
     */
    public int getCurrentOperation() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCurrentOperation:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.getCurrentOperation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Open Picc card reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int open() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        // A second open on the same instance is refused locally, whatever the service's own state.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }


        int ret = -1;
        try {
            ret = mCardReader.open(mCb);
            if (ret == 0) {
                // Only an exact 0 marks the device open. Any other return, including positive
                // values, leaves it closed.
                mDeviceOpened = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Remove card, same as removeCard(-1, -1).
     *
     * @return -1 if device is not opened or call failed,
     *         otherwise the reader's result.
     */
    public int removeCard() {
        // Both -1 values are forwarded unchanged. What they mean is up to the reader.
        return removeCard(-1, -1);
    }

    /**
     * Transmit APDU command to Picc card.
     *
     * @param inputApdu input data, APDU command
     * @param recvRspApdu output data, response APDU command
     * @param recvStatusCode output status buffer, recv respone status code wrapped
     *                      into a input structure. indicate result of card operation.
     *                      0x9000 mean success.
     * @return 0 if call successful, or negative errorno code.
     */
    public int transmitApdu(byte[] inputApdu, PosByteArray recvRspApdu, PosByteArray recvStatusCode) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.transmitApdu(inputApdu, recvRspApdu, recvStatusCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Transmit raw command to Picc card.
     *
     * @param apduInfo the buffer sent to controller
     * @param recvDataInfo data recv from controller
     * @return 0 if transmit successful,
     *         or nagative number means fail.
     */
    public int transmitRawCmd(byte[] apduInfo, PosByteArray recvDataInfo) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.transmitRawCmd(apduInfo, recvDataInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * This method detect card with the given mode.
     *
     * @param mode detect mode
     * @return 0: call successful,
     *          otherwise return failed.
     */
    public int detect(String mode)
    {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.detect(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Remove card, same as removeCard(overMs, -1).
     *
     * @param overMs timeout value in ms passed to the reader.
     * @return -1 if device is not opened or call failed,
     *         otherwise the reader's result.
     */
    public int removeCard(int overMs) {
        return removeCard(overMs, -1);
    }

    /**
     * Remove card.
     *
     * @param overMs timeout value in ms passed to the reader.
     * @param retryCount retry count passed to the reader.
     * @return -1 if device is not opened or call failed,
     *         otherwise the reader's result.
     */
    public int removeCard(int overMs, int retryCount) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.removeCard(overMs, retryCount);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
