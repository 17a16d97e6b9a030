/*
 * Checks arguments for SLE4428 card operations and then passes them to PosManager. Argument errors
 * return negative codes (-240 null buffer, -241 bad parameter, -242 address out of range), and a
 * call that passes the checks returns the device's own result.
 */
package cn.com.lornelix;

public class SLE4428 {
    private static final int ENULL = 240;
    private static final int EPARAM = 241;
    private static final int EOOB = 242;
    private PosManager mPosManager = PosManager.create();

    /**
     * 该函数已废弃
     *
     * @param readBuffer 读缓冲
     */
    @Deprecated
    public int checkCardType(byte[] readBuffer, int readBufferLen) {
        // Requires a non-null buffer of at least 4 bytes whose length matches the stated length.
        if (readBuffer == null) {
            return -ENULL;
        }
        if (readBufferLen < 4) {
            return -EPARAM;
        }
        if (readBuffer.length != readBufferLen) {
            return -EPARAM;
        }

        return mPosManager.iccSle4428CheckCardType(readBuffer, readBufferLen);
    }

    /**
     * power down the sle4428 card
     */
    public int powerDown() {

        return mPosManager.iccSle4428PowerDown();
    }

    /**
     * power on the sle4428 card
     */
    public int powerOn() {

        return mPosManager.iccSle4428PowerOn();
    }

    /**
     * read unprotected data from the card
     */
    public int readNoProtect(int readStartAddress, byte[] readBuffer, int readBufferLen) {

        // Start address must be 0..921 and length 1..1024, matching the buffer. For example,
        // address 922 returns -242 and a 16-byte buffer declared as 8 returns -241.
        if (readStartAddress < 0 || readStartAddress > 921) {
            return -EOOB;
        }
        if (readBuffer == null) {
            return -ENULL;
        }
        if (readBufferLen <= 0 || readBufferLen > 1024) {
            return -EPARAM;
        }
        if (readBuffer.length != readBufferLen) {
            return -EPARAM;
        }

        return mPosManager.iccSle4428ReadNoProtect(readStartAddress, readBuffer, readBufferLen);
    }

    /**
     * verify keys
     */
    public int verifyKey(byte keyType, byte keyNumber) {

        return mPosManager.iccSle4428VerifyKey(keyType, keyNumber);
    }

    /**
     * write and compare data card
     */
    public int writeAndCompareProtect(int startAddress, byte[] writeBuffer, int writeBufferLen, byte writeFlag) {

        if (startAddress < 0 || startAddress > 921) {
            return -EOOB;
        }
        if (writeBuffer == null) {
            return -ENULL;
        }
        if (writeBufferLen <= 0 || writeBufferLen > 1024) {
            return -EPARAM;
        }
        if (writeBuffer.length != writeBufferLen) {
            return -EPARAM;
        }
        // Only 0x30 and 0x31 are accepted as the write flag.
        if (writeFlag != 0x30 && writeFlag != 0x31) {
            return -EPARAM;
        }
        return mPosManager.iccSle4428WriteAndCompareProtect(startAddress, writeBuffer, writeBufferLen, writeFlag);
    }

    /**
     * write unprotected data to the card
     */
    public int writeNoProtect(int startAddress, byte[] dataBuffer, int dataBufferLen) {

        // Uses the same address, length and buffer-size checks as readNoProtect.
        if (startAddress < 0 || startAddress > 921) {
            return -EOOB;
        }
        if (dataBuffer == null) {
            return -ENULL;
        }
        if (dataBufferLen <= 0 || dataBufferLen > 1024) {
            return -EPARAM;
        }
        if (dataBuffer.length != dataBufferLen) {
            return -EPARAM;
        }
        return mPosManager.iccSle4428WriteNoProtect(startAddress, dataBuffer, dataBufferLen);
    }

}
