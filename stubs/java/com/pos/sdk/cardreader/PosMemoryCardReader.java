package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

/** Stand-in for the vendor SDK's memory card reader (SLE4442, AT88SC102/1608): holds no card. */
public class PosMemoryCardReader {
    public int open(int cardType, PosByteArray atr) {
        return -1;
    }

    public int close() {
        return 0;
    }

    public int pac(PosByteArray out) {
        return -1;
    }

    public int read(int offset, int len, PosByteArray out) {
        return -1;
    }

    public int read(int zone, int offset, int len, PosByteArray out) {
        return -1;
    }

    public int update(byte[] pin) {
        return -1;
    }

    public int update(int zone, byte[] pin) {
        return -1;
    }

    public int verify(byte[] pin) {
        return -1;
    }

    public int verify(int zone, byte[] pin) {
        return -1;
    }

    public int verify(int zone, int a, int b, byte[] pin) {
        return -1;
    }

    public int write(int offset, byte[] data) {
        return -1;
    }

    public int write(int zone, int offset, byte[] data) {
        return -1;
    }

    public int write(int zone, int offset, int a, int b, byte[] data) {
        return -1;
    }
}
