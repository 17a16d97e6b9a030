/*
 * Wraps the ICC calls of the shared BleReader singleton behind an open flag and a 100-byte buffer
 * holding the last ATR. open only sets the flag and clears the buffer. reset asks the reader for
 * an ATR and stores it, getCardReaderInfo hands it back, and transmitApdu exchanges command and
 * response APDUs. Every call but open fails while the reader is closed, returning -1, or null for
 * getCardReaderInfo. The usual order is therefore open, reset, then info or APDU calls, then
 * close.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.logging.Logger;
import app.ble.util.BleReader;

import com.ixreno.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.Objects;

public class IccCardReader {

    /**
     * Byte 0 holds the ATR length stored by reset, and bytes 1 onward hold the ATR itself.
     */
    private byte[] mCardInfoBuf;
    private IccCardDriver mCardReader;
    private boolean mOpened;

    protected IccCardReader(IBinder binder) {
        this.mCardInfoBuf = new byte[100];
        Log.d("SDK", ">> PosIccCardReader::new, sdk=1.0.5.20190911.1");
        this.mCardReader = new IccCardDriver();
        this.mOpened = false;
        new Binder();
    }

    /**
     * Returns -1 when the reader is already closed; no device call is made either way.
     */
    public int close() {
        Log.d("SDK", ">> PosIccCardReader::close");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (this.mOpened) {
            this.mOpened = false;
            return 0;
        }
        Logger.error("PosIccCardReader", "close:: device is not opened!");
        return -1;
    }

    /**
     * Clears the stored ATR, so getCardReaderInfo returns null until the next reset. A reset
     * status of -100 or 1 to 5 maps to 0 and any other status to -1010; for example 3 gives 0 and
     * 7 gives -1010.
     */
    public int detect() {
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("SDK", "detect:: device is not opened!");
            return -1;
        }
        int ret;
        Arrays.fill(this.mCardInfoBuf, (byte) 0);
        ret = BleReader.getInstance().iccReset(null, null);
        return ret != -100 && ret != 1
                && ret != 2 && ret != 3 && ret != 4 && ret != 5
                ? -1010 : 0;
    }

    /**
     * Reads byte 0 as unsigned, 0 to 255; a zero length, as after open or detect, gives null. Only
     * mAttribute is set, and the other fields keep their defaults of 0 and null.
     */
    public PosCardReaderInfo getCardReaderInfo() {
        byte[] atr;
        Log.d("SDK", ">> PosIccCardReader::getCardReaderInfo");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (this.mOpened) {
            int atrLen = this.mCardInfoBuf[0] & 255;
            if (atrLen <= 0) {
                return null;
            }
            PosCardReaderInfo cardReaderInfo = new PosCardReaderInfo();
            atr = null;
            if (atrLen > 0) {
                try {
                    atr = new byte[atrLen];
                    System.arraycopy(this.mCardInfoBuf, 1, atr, 0, atrLen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cardReaderInfo.mAttribute = atr;
            return cardReaderInfo;
        }
        Logger.error("SDK", "getCardReaderInfo:: device is not opened!");
        return null;
    }

    public int open() {
        return open(17);
    }

    /**
     * Opens without any device call, even when the reader is already open. Clearing the buffer
     * drops any earlier ATR, so reset is needed again.
     */
    public int open(int cardType) {
        Log.d("SDK", ">> PosIccCardReader::open");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        Logger.warning("SDK", "won't check device is opened or not.");
        Arrays.fill(this.mCardInfoBuf, (byte) 0);
        this.mOpened = true;
        return 0;
    }

    public int reset() {
        Log.d("SDK", ">> PosIccCardReader::reset");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("SDK", "reset:: device is not opened!");
            return -1;
        }
        Arrays.fill(this.mCardInfoBuf, (byte) 0);
        int[] atrLenRet = new int[1];
        byte[] atr = new byte[100];
        // Only status 5 counts as success; any other status gives -1011 and leaves the buffer
        // cleared.
        if (BleReader.getInstance().iccReset(atr, atrLenRet) != 5) {
            return -1011;
        }
        // For example, a 12-byte ATR stores 12 at index 0 and the bytes at 1 to 12. An ATR longer
        // than the 99 bytes after the length byte makes arraycopy throw, which gives -1012.
        try {
            this.mCardInfoBuf[0] = (byte) atrLenRet[0];
            System.arraycopy(atr, 0, this.mCardInfoBuf, 1, atrLenRet[0]);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1012;
        }
    }

    /**
     * A null command throws NullPointerException. The response goes into a 300-byte buffer, and a
     * call result below 2, including negative codes, is returned unchanged with neither output
     * touched. Otherwise the method returns 0.
     */
    public int transmitApdu(byte[] command, PosByteArray rspApdu, PosByteArray rspStatus) {
        int length;
        Log.d("SDK", ">> PosIccCardReader::transmitApdu");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("SDK", "transmitApdu:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(command, "inBuf is null!!");
        byte[] rsp = new byte[300];
        int ret = BleReader.getInstance().iccTransmit(command, rsp);
        if (ret < 2) {
            Logger.debug("SDK", "   ------\n   ret=" + ret);
            return ret;
        }
        if (rspApdu != null) {
            // E.g. ret 10 gives 8 data bytes at 0..7 and status bytes at 8 and 9. With ret 2,
            // length is 0 and buffer is left as it was.
            length = ret - 2;
            rspApdu.length = length;
            if (length > 0) {
                rspApdu.buffer = new byte[length];
                System.arraycopy(rsp, 0, rspApdu.buffer, 0, length);
            }
        }
        // The status is filled even when rspApdu is null, independently of it.
        if (rspStatus != null) {
            rspStatus.length = 2;
            rspStatus.buffer = new byte[2];
            rspStatus.buffer[0] = rsp[ret - 2];
            rspStatus.buffer[1] = rsp[ret - 1];
        }
        return 0;
    }
}
