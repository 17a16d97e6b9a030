package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.Objects;

/**
 * Client wrapper over the remote PSAM reader service, which may hold several slots. Every call
 * except getNumberOfSlots needs a successful open on this instance. Before that, a call logs and
 * returns -1 or null.
 */
public class PosPsamCardReader {
    private static final String TAG = "PosPsamCardReader";
    /**
     * Slots count from 1. The open docs give the range as DEFAULT_SLOT to getNumberOfSlots().
     */
    public static final int DEFAULT_SLOT   = 1;
    private IPosPsamCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    /**
     * The same token is sent with open and close of this instance.
     */
    private IBinder mCb;

    protected PosPsamCardReader(IBinder cardReaderBinder) {
        mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(cardReaderBinder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Close the psam card reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int close() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            if (ret == 0) {
                mDeviceOpened = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Detect card.
     *
     * @return 0 if call successful, or negative errorno code.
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
     * Get the psam card reader device info.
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
     * Get the psam slot number.
     *
     * @return psam slot number, or -1 if call fail.
     */
    public int getNumberOfSlots() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        // There is no open check here, so the slot count can be read before choosing which slot to
        // open.
        try {
            return mCardReader.getNumberOfSlots();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 here signals a failed call, not a slot count.
        return -1;
    }

    /**
     * Open psam card reader device.
     *
     * @return 0 if call successful, or negative errorno code.
     */
    public int open() {
        // Opens slot 1 with a null TLV buffer, which is forwarded to the service as is.
        return open(DEFAULT_SLOT, null);
    }

    /**
     * Reset psam card
     *
     * @return 0 if reset ok or nagative number if reset failed.
     */
    public int reset() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "mIsOpened:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * These setters return nothing. A call made before open, or lost to a RemoteException, is
     * dropped and only logged.
     */
    public void setTransmitApduGetRspType(int type) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
            return;
        }
        try {
            mCardReader.setTransmitApduGetRspType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The timeout is forwarded unchanged. No range or unit check is made here.
     */
    public void setTransmitApduTimeout(long timeout) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
            return;
        }
        try {
            mCardReader.setTransmitApduTimeout(timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the low byte of baudRate is sent. For example, 9600 is 0x2580, so the value sent is
     * 0x80 (128). Values above 255 therefore wrap.
     */
    public int switchSlot(int iccSlot, int baudRate) {
        // tag 65 carries the baud rate
        return switchSlot(iccSlot, PosTlv.constructTlvObject(65, (byte) (baudRate & 0xff)));
    }

    /**
     * Transmit APDU command to Psam card.
     *
     * @param inputApdu input data, APDU command.
     * @param recvRspApdu output data, response APDU command.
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
     * Open psam card reader device.
     *
     * @param iccSlot choose which psam card to use.
     *                range {@link PosPsamCardReader#DEFAULT_SLOT} to
     *                {@link PosPsamCardReader#getNumberOfSlots()}
     * @return 0 if call succesful, or negative errorno code.
     * @see PosPsamCardReader#switchSlot(int, byte[])
     */
    public int open(int iccSlot) {
        return open(iccSlot, null);
    }

    /**
     * Needs the device already open. The slot change happens within the current open session, and
     * the buffer is forwarded unchecked.
     */
    public int switchSlot(int iccSlot, byte[] defebuad) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "switchSlot:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.switchSlot(iccSlot, defebuad);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Open psam card reader device.
     *
     * @param iccSlot choose which psam card to use.
     *                range {@link PosPsamCardReader#DEFAULT_SLOT} to
     *                {@link PosPsamCardReader#getNumberOfSlots()}
     * @param defBaud IC UART communication baud rate.
     * @return 0 if call succesful, or negative errorno code.
     * @see PosPsamCardReader#open(int, byte[])
     * @see PosPsamCardReader#switchSlot(int, byte[])
     * @see PosPsamCardReader#switchSlot(int, int)
     * @see PosPsamCardReader#close()
     */
    public int open(int iccSlot, int defBaud) {
        // tag 65 carries the baud rate
        return open(iccSlot, PosTlv.constructTlvObject(65, (byte) (defBaud & 0xff)));
    }

    /**
     * Open psam card reader device.
     *
     * @param iccSlot 	choose which psam card to use.
     *         			range {@link PosPsamCardReader#DEFAULT_SLOT} to
     *         			{@link PosPsamCardReader#getNumberOfSlots()}
     * @param atrBuf 	buffer formated by {@link PosTlv} protocol.
     * @return 0 if call succesful, or negative errorno code.
     * @see PosPsamCardReader#switchSlot(int, byte[])
     */
    public int open(int iccSlot, byte[] atrBuf) {
        // A null binder throws NullPointerException here instead of returning -1.
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }
        int ret = -1;
        try {
            // The slot is not checked against getNumberOfSlots() here. The atrBuf may be null.
            ret = mCardReader.open(iccSlot, atrBuf, mCb);
            if (ret == 0) {
                // Only an exact 0 marks the device open. A failure leaves it closed, so open may
                // be retried.
                mDeviceOpened = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
