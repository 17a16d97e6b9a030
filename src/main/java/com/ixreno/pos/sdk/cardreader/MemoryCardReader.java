/*
 * Drives memory cards through the shared BleReader singleton, keeping an open flag, the saved ATR
 * and the card type chosen at open. open resets the card, checks the reset status against the
 * requested type, saves the ATR and records the type. Status, read, update, verify and write calls
 * return -1 until then. Each of them picks its BleReader call from the recorded type, not from its
 * own cardType argument, which is only logged. The short overloads default the zone and flags, and
 * close clears the open flag, so each new session needs open again.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.logging.Logger;
import app.ble.util.BleReader;

import com.ixreno.pos.sdk.utils.ByteCodec;
import com.ixreno.pos.sdk.utils.HexUtils;
import com.ixreno.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.Objects;

public class MemoryCardReader {
    /**
     * Byte 0 holds the ATR length saved by open, and bytes 1 onward hold the ATR.
     */
    private byte[] mCardInfoBuf;
    /**
     * Holds the type that open recorded; every status, read, update, verify and write call
     * switches on it. It starts at 7 before any open.
     */
    private int mCardType;
    private MemoryCardDriver mCardReader;
    private boolean mOpened;

    protected MemoryCardReader(IBinder binder) {
        this.mCardInfoBuf = new byte[100];
        Log.d("SDK", ">> PosMemoryCardReader::new, sdk=1.0.5.20190911.1");
        this.mCardReader = new MemoryCardDriver();
        this.mCardType = 7;
        this.mOpened = false;
        new Binder();
    }

    public int close() {
        Log.d("SDK", ">> PosMemoryCardReader::close");
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (this.mOpened) {
            this.mOpened = false;
            return 0;
        }
        Logger.error("PosMemoryCardReader", "close:: device is not opened!");
        return -1;
    }

    /**
     * Fails with -1 if the reader is already open. Otherwise it clears the saved ATR and resets
     * the card. Only on an accepted status does it copy the ATR, record cardType and mark the
     * reader open, so every failure path leaves the reader closed.
     */
    public int open(int cardType, PosByteArray rspAtr) {
        Log.d("SDK", ">> PosMemoryCardReader::open");
        Log.d("SDK", "      cardType=" + cardType);
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (this.mOpened) {
            Logger.error("PosMemoryCardReader", "open:: device is already opened!");
            return -1;
        }
        Arrays.fill(this.mCardInfoBuf, (byte) 0);
        int[] atrLenRet = new int[1];
        byte[] atr = new byte[100];
        int ret = BleReader.getInstance().iccReset(atr, atrLenRet);
        // Status 1 accepts only type 7, status 2 accepts 16 or 17, status 3 only 5, and status 4
        // only 2. Status 5 always gives -1020, as does -100 in the else branch, and any other
        // status gives -1010.
        if (ret != -100) {
            // the reset status must match the requested card type
            switch (ret) {
                case 1:
                    if (cardType != 7) {
                        return -1020;
                    }
                    break;
                case 2:
                    if (cardType != 16 && cardType != 17) {
                        return -1020;
                    }
                    break;
                case 3:
                    if (cardType != 5) {
                        return -1020;
                    }
                    break;
                case 4:
                    if (cardType != 2) {
                        return -1020;
                    }
                    break;
                case 5:
                    return -1020;
                default:
                    return -1010;
            }
            // An ATR longer than the 99 bytes after the length byte makes arraycopy throw, which
            // gives -1021 with the reader still closed.
            try {
                this.mCardInfoBuf[0] = (byte) atrLenRet[0];
                System.arraycopy(atr, 0, this.mCardInfoBuf, 1, atrLenRet[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1021;
            }
            // rspAtr is optional; when it is given, it receives its own copy of exactly the ATR
            // bytes.
            if (rspAtr != null) {
                rspAtr.length = atrLenRet[0];
                rspAtr.buffer = new byte[atrLenRet[0]];
                System.arraycopy(atr, 0, rspAtr.buffer, 0, atrLenRet[0]);
            }
            this.mOpened = true;
            this.mCardType = cardType;
            return 0;
        } else {
            return -1020;
        }
    }

    /**
     * Puts a one-byte access state in rspBuf and returns 0, choosing the BleReader call by the
     * recorded type. A result outside the range allowed for that type is returned as is instead,
     * so the caller gets either 0 with a filled buffer or a device code. rspBuf must not be null.
     */
    public int presentAccessCode(int cardType, int zone, int opFlag, int pinFlag, PosByteArray rspBuf) {
        int state;
        Log.d("SDK", ">> PosMemoryCardReader::pac");
        Log.d("SDK", "      cardType=" + cardType);
        Log.d("SDK", "      zone=" + zone);
        Log.d("SDK", "      opFlag=" + opFlag);
        Log.d("SDK", "      specFlag=" + pinFlag);
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("PosMemoryCardReader", "pac:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(rspBuf, "rspBuf is null!!");
        switch (this.mCardType) {
            case 2:
                // Type 2 accepts only zone 3; any other zone gives -100 without a device call.
                if (zone != 3) {
                    Log.e("SDK", "      invalid zone=" + zone + " , only SCAC supported");
                    return -100;
                }
                int scacState = BleReader.getInstance().readScacMode(zone);
                // For example, 3 is stored and 0 returned, while -7 or 9 is returned and rspBuf is
                // left unchanged.
                if (scacState < 0 || scacState > 4) {
                    return scacState;
                }
                rspBuf.length = 1;
                rspBuf.buffer = new byte[1];
                rspBuf.buffer[0] = (byte) scacState;
                return 0;
            case 5:
                // Type 5 zones run from 0 to 7, and opFlag must be 0 or 1; it is passed on as
                // given, and any other value gives -3.
                if (zone < 0 || zone > 7) {
                    Logger.error("SDK", "invalid zone=" + zone);
                    return -2;
                }
                if (opFlag == 1) {
                    state = BleReader.getInstance().readPasswordState(zone, 1);
                } else if (opFlag == 0) {
                    state = BleReader.getInstance().readPasswordState(zone, 0);
                } else {
                    Logger.error("SDK", "invalid opFlag=" + opFlag);
                    return -3;
                }
                if (state < 0 || state > 8) {
                    return state;
                }
                rspBuf.length = 1;
                rspBuf.buffer = new byte[1];
                rspBuf.buffer[0] = (byte) state;
                return 0;
            case 7:
                // Type 7 ignores the zone and both flags and reads a state in the range 0 to 3.
                state = BleReader.getInstance().readCardType();
                if (state < 0 || state > 3) {
                    return state;
                }
                rspBuf.length = 1;
                rspBuf.buffer = new byte[1];
                rspBuf.buffer[0] = (byte) state;
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Asks for the state with zone 0 and both flags 0 under the recorded type.
     */
    public int getStatus(PosByteArray rspBuf) {
        return presentAccessCode(this.mCardType, 0, 0,0, rspBuf);
    }

    /**
     * Reads len bytes into a fresh rspBuf.buffer using the recorded type's BleReader call, and
     * returns 0 on success rather than a byte count. rspBuf must be non-null and len must be above
     * 0, otherwise -2 is returned. opFlag and pinFlag are only logged.
     */
    public int read(int cardType, int zone, int offset, int len, int opFlag, int pinFlag, PosByteArray rspBuf) {
        Log.d("SDK", ">> PosMemoryCardReader::read");
        Log.d("SDK", "      cardType=" + cardType);
        Log.d("SDK", "      zone=" + zone);
        Log.d("SDK", "      address=" + offset);
        Log.d("SDK", "      len=" + len);
        Log.d("SDK", "      opFlag=" + opFlag);
        Log.d("SDK", "      specFlag=" + pinFlag);
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("PosMemoryCardReader", "read:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(rspBuf, "rspBuf is null!!");
        if (len <= 0) {
            return -2;
        }
        int ret;
        int read_len;
        // -1030 is returned when nothing was read
        switch (this.mCardType) {
            case 2:
                rspBuf.length = len;
                rspBuf.buffer = new byte[len];
                ret = BleReader.getInstance().readFuseZone(zone, offset, rspBuf.length, rspBuf.buffer);
                // With len 8, for example, a call result of 0 gives -1030 and -5 gives -5, and
                // both drop the buffer. A result of 4 gives 0, with length still 8.
                if (ret <= 0) {
                    rspBuf.length = 0;
                    rspBuf.buffer = null;
                    read_len = ret != 0 ? ret : -1030;
                    break;
                }
                // Type 2 data goes through ByteCodec.convert in place before it is returned; the
                // other types return the bytes as read.
                ByteCodec.convert(rspBuf.buffer);
                Log.d("SDK", "      ret data=" + HexUtils.toHex(rspBuf.buffer));
                read_len = 0;
                break;
            case 5:
                rspBuf.length = len;
                rspBuf.buffer = new byte[len];
                ret = BleReader.getInstance().readZone(zone, offset, rspBuf.length, rspBuf.buffer);
                if (ret <= 0) {
                    rspBuf.length = 0;
                    rspBuf.buffer = null;
                    read_len = ret != 0 ? ret : -1030;
                    break;
                }
                Log.d("SDK", "      ret data=" + HexUtils.toHex(rspBuf.buffer));
                read_len = 0;
                break;
            case 7:
                rspBuf.length = len;
                rspBuf.buffer = new byte[len];
                // Type 7 always reads zone 0, whatever zone was passed.
                ret = BleReader.getInstance().readMemoryZone(0, offset, rspBuf.length, rspBuf.buffer);
                if (ret <= 0) {
                    rspBuf.length = 0;
                    rspBuf.buffer = null;
                    read_len = ret != 0 ? ret : -1030;
                    break;
                }
                Log.d("SDK", "      ret data=" + HexUtils.toHex(rspBuf.buffer));
                read_len = 0;
                break;
            case 17:
                rspBuf.length = len;
                rspBuf.buffer = new byte[len];
                // Type 17 has no zone; only the offset and length reach the call.
                ret = BleReader.getInstance().readMemory(offset, rspBuf.length, rspBuf.buffer);
                if (ret <= 0) {
                    rspBuf.length = 0;
                    rspBuf.buffer = null;
                    read_len = ret != 0 ? ret : -1030;
                    break;
                }
                Log.d("SDK", "      ret data=" + HexUtils.toHex(rspBuf.buffer));
                read_len = 0;
                break;
            default:
                // An unknown type gives -1 before rspBuf is touched.
                return -1;
        }
        return read_len;
    }

    /**
     * Reads a chosen zone of the open card with both flags 0.
     */
    public int readZone(int zone, int offset, int len, PosByteArray rspBuf) {
        return read(this.mCardType, zone, offset, len, 0, 0, rspBuf);
    }

    /**
     * Reads from zone 0 with both flags 0; types 7 and 17 ignore the zone anyway.
     */
    public int read(int offset, int len, PosByteArray rspBuf) {
        return read(this.mCardType, 0, offset, len, 0, 0, rspBuf);
    }

    /**
     * Changes a PIN for the recorded type and returns the BleReader result as is. reqBuf must not
     * be null, and pinFlag is only logged.
     */
    public int update(int cardType, int zone, int opFlag, int pinFlag, byte[] reqBuf) {
        Log.d("SDK", ">> PosMemoryCardReader::update");
        Log.d("SDK", "      cardType=" + cardType);
        Log.d("SDK", "      zone=" + zone);
        Log.d("SDK", "      opFlag=" + opFlag);
        Log.d("SDK", "      specFlag=" + pinFlag);
        Log.d("SDK", "      reqBuf=" + (reqBuf == null ? "null" : "<" + reqBuf.length + " bytes>"));
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("PosMemoryCardReader", "update:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(reqBuf, "reqBuf is null!!");
        switch (this.mCardType) {
            case 2:
                // Type 2 accepts zones 2, 6 and 8 only; any other zone gives -100 with no device
                // call.
                if (zone != 2 && zone != 6 && zone != 8) {
                    Log.e("SDK", "      invalid zone=" + zone + " , only SC,EZ1,EZ2 supported");
                    return -100;
                }
                // The conversion runs on a copy, so the caller's reqBuf keeps its bytes.
                byte[] pinData = new byte[reqBuf.length];
                System.arraycopy(reqBuf, 0, pinData, 0, pinData.length);
                ByteCodec.convert(pinData);
                return BleReader.getInstance().updatePinAT88SC102(zone, pinData);
            case 5:
                // Type 5 requires a zone from 0 to 7, else -2, and an opFlag of 0 or 1, else -3;
                // the flag is passed through.
                if (zone < 0 || zone > 7) {
                    Logger.error("SDK", "invalid zone=" + zone);
                    return -2;
                } else if (opFlag == 1) {
                    return BleReader.getInstance().updatePinAT88SC1608(zone, 1, reqBuf);
                } else {
                    if (opFlag == 0) {
                        return BleReader.getInstance().updatePinAT88SC1608(zone, 0, reqBuf);
                    }
                    Logger.error("SDK", "invalid opFlag=" + opFlag);
                    return -3;
                }
            case 7:
                // Type 7 ignores the zone and both flags.
                return BleReader.getInstance().updatePinSLE4442(reqBuf);
            default:
                return -1;
        }
    }

    /**
     * Updates the given zone with both flags 0.
     */
    public int updatePin(int zone, byte[] reqBuf) {
        return update(this.mCardType, zone, 0, 0, reqBuf);
    }

    /**
     * Passes the recorded type as the zone. Type 2 gives zone 2 and type 5 gives zone 5, both
     * accepted, and type 7 ignores the zone.
     */
    public int update(byte[] reqBuf) {
        return updatePin(this.mCardType, reqBuf);
    }

    /**
     * Checks a PIN for the recorded type and returns the BleReader code as is. It uses the same
     * zone and opFlag rules as update, and type 2 is given a converted copy of reqBuf.
     */
    public int verify(int cardType, int zone, int opFlag, int pinFlag, byte[] reqBuf) {
        Log.d("SDK", ">> PosMemoryCardReader::verify");
        Log.d("SDK", "      cardType=" + cardType);
        Log.d("SDK", "      zone=" + zone);
        Log.d("SDK", "      opFlag=" + opFlag);
        Log.d("SDK", "      specFlag=" + pinFlag);
        Log.d("SDK", "      reqBuf=" + (reqBuf == null ? "null" : "<" + reqBuf.length + " bytes>"));
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("PosMemoryCardReader", "verify:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(reqBuf, "reqBuf is null!!");
        int iRet;
        int[] retry_cnt;
        switch (this.mCardType) {
            case 2:
                if (zone != 2 && zone != 6 && zone != 8) {
                    Log.e("SDK", "      invalid zone=" + zone + " , only SC,EZ1,EZ2 supported");
                    return -100;
                }
                byte[] pinData = new byte[reqBuf.length];
                System.arraycopy(reqBuf, 0, pinData, 0, pinData.length);
                ByteCodec.convert(pinData);
                // The retry count array stays local; only the return code reaches the caller.
                retry_cnt = new int[]{0};
                iRet = BleReader.getInstance().verifyPinAT88SC102(zone, pinData, retry_cnt);
                return iRet;
            case 5:
                if (zone < 0 || zone > 7) {
                    Logger.error("SDK", "invalid zone=" + zone);
                    return -2;
                }
                retry_cnt = new int[]{0};
                if (opFlag == 1) {
                    iRet = BleReader.getInstance().verifyPinAT88SC1608(zone, 1, reqBuf, retry_cnt);
                } else if (opFlag == 0) {
                    iRet = BleReader.getInstance().verifyPinAT88SC1608(zone, 0, reqBuf, retry_cnt);
                } else {
                    Logger.error("SDK", "invalid opFlag=" + opFlag);
                    return -3;
                }
                return iRet;
            case 7:
                // Type 7 ignores the zone and both flags.
                int[] rsp = new int[]{0};
                iRet = BleReader.getInstance().verifyPinSLE4442(reqBuf, rsp);
                return iRet;
            default:
                return -1;
        }
    }

    /**
     * Verifies with a caller-chosen zone and flags under the recorded type.
     */
    public int verifyUserKey(int zone, int opFlag, int pinFlag, byte[] reqBuf) {
        return verify(this.mCardType, zone, opFlag, pinFlag, reqBuf);
    }

    /**
     * Verifies the given zone with both flags 0.
     */
    public int verifyPin(int zone, byte[] reqBuf) {
        return verify(this.mCardType, zone, 0, 0, reqBuf);
    }

    /**
     * As with update, the recorded type becomes the zone: type 2 gives 2 and type 5 gives 5, and
     * type 7 ignores it.
     */
    public int verify(byte[] reqBuf) {
        return verifyPin(this.mCardType, reqBuf);
    }

    /**
     * Writes the whole of reqBuf from index 0 at offset, picks the call from the recorded type and
     * returns the BleReader result as is. The data is logged as hex before the open check runs.
     */
    public int write(int cardType, int zone, int offset, int opFlag, int pinFlag, byte[] reqBuf) {
        Log.d("SDK", ">> PosMemoryCardReader::write");
        Log.d("SDK", "      cardType=" + cardType);
        Log.d("SDK", "      zone=" + zone);
        Log.d("SDK", "      address=" + offset);
        Log.d("SDK", "      opFlag=" + opFlag);
        Log.d("SDK", "      specFlag=" + pinFlag);
        Log.d("SDK", "      reqBuf=" + (reqBuf == null ? "null" : HexUtils.toHex(reqBuf)));
        Objects.requireNonNull(this.mCardReader, "mCardReader is null!!");
        if (!this.mOpened) {
            Logger.error("PosMemoryCardReader", "write:: device is not opened!");
            return -1;
        }
        Objects.requireNonNull(reqBuf, "reqBuf is null!!");
        switch (this.mCardType) {
            case 2:
                // Type 2 writes a converted copy, leaving reqBuf unchanged.
                byte[] fuseData = new byte[reqBuf.length];
                System.arraycopy(reqBuf, 0, fuseData, 0, fuseData.length);
                ByteCodec.convert(fuseData);
                return BleReader.getInstance().writeZone(zone, offset, fuseData, 0, fuseData.length);
            case 5:
                return BleReader.getInstance().writeSpecialZone(zone, offset, reqBuf, 0, reqBuf.length);
            case 7:
                // Type 7 always writes zone 0, and type 17 has no zone at all.
                return BleReader.getInstance().writeMemoryZoneData(0, offset, reqBuf, 0, reqBuf.length);
            case 17:
                return BleReader.getInstance().writeMemory(offset, reqBuf, 0, reqBuf.length);
            default:
                return -1;
        }
    }

    /**
     * Writes with a caller-chosen zone and flags under the recorded type.
     */
    public int writeUser(int zone, int offset, int opFlag, int pinFlag, byte[] reqBuf) {
        return write(this.mCardType, zone, offset, opFlag, pinFlag, reqBuf);
    }

    /**
     * Writes the given zone with both flags 0.
     */
    public int writeZone(int zone, int offset, byte[] reqBuf) {
        return write(this.mCardType, zone, offset, 0,0, reqBuf);
    }

    /**
     * Writes to zone 0 with both flags 0.
     */
    public int write(int offset, byte[] reqBuf) {
        return write(this.mCardType, 0, offset, 0, 0, reqBuf);
    }
}
