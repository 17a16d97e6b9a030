package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

import java.util.Objects;

/**
 * Client wrapper over the remote security ID reader service. Calls made before a successful open
 * log and return -1 or null without reaching the service.
 */
public class PosSidCardReader {
    private static final String TAG = "PosSidCardReader";
    private IPosSidCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    /**
     * One token per instance, shared by open and close.
     */
    private IBinder mCb;

    protected PosSidCardReader(IBinder cardReaderBinder) {
        mCardReader = IPosSidCardReaderImpl.Stub.asInterface(cardReaderBinder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Close security id reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int close() {
        // A null binder throws NullPointerException instead of returning an error code.
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            // The flag is cleared only when the service reports 0. A nonzero result or a
            // RemoteException keeps the instance marked open, so close can be retried.
            if (ret == 0) {
                mDeviceOpened = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Detect sec id card.
     *
     * @return 0 if succesful. or negative errorno code.
     */
    public int detect() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.detect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Get the sec id card reader device info.
     *
     * @return device info.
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
     * Open sec id card reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int open() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        // A second open on the same instance is refused locally with -1.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.open(mCb);
            // Only an exact 0 marks the device open.
            if (ret == 0) {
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
        // Both -1 values are forwarded unchanged to the reader.
        return removeCard(-1, -1);
    }

    /**
     * Transmit command to sec id card.
     *
     * @param inputApdu input data, APDU command.
     * @param recvRspApdu output data, response APDU command.
     * @return 0 if call successful, or negative errorno code.
     */
    public int transmitCmd(byte[] inputApdu, PosByteArray recvRspApdu) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
            return -1;
        }
        try {
            // Unlike transmitApdu on the other readers, no separate status buffer is passed here.
            // The service writes only into recvRspApdu.
            return mCardReader.transmitCmd(inputApdu, recvRspApdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Transmit raw command to sec Id.
     *
     * @param apduInfo input data
     * @param recvDataInfo output data
     * @return 0 if call successful, or negative errorno code.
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
            // The timeout and retry count are forwarded unchecked. Negative values reach the
            // service as given.
            return mCardReader.removeCard(overMs, retryCount);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
