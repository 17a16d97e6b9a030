/*
 * Checks arguments for SLE4442 card operations and passes them to PosManager, returning -240, -241
 * or -242 when checks fail. getATR and remainCheckTime are built on read, and passwords must be
 * exactly 3 bytes.
 */
package cn.com.lornelix;

public class SLE4442 {
    private static final int ENULL = 240;
    private static final int EPARAM = 241;
    private static final int EOOB = 242;

    private PosManager mPosManager = PosManager.create();

    /**
     * check the sle4442 card type
     */
    public int checkCardType(byte[] readBuffer, int readBufferLen) {
        if (readBuffer == null) {
            return -ENULL;
        }
        // The type buffer must be exactly 2 bytes.
        if (readBufferLen != 2) {
            return -EPARAM;
        }
        if (readBuffer.length != readBufferLen) {
            return -EPARAM;
        }
        return mPosManager.iccSle4442CheckCardType(readBuffer, readBufferLen);
    }

    /**
     * disable sle4442 card
     */
    public int close() {
        return mPosManager.iccSle4442Close();
    }

    /**
     * get atr data
     */
    public int getATR(byte[] atrBuf, int atrLen) {
        if (atrBuf == null) {
            return -ENULL;
        }
        if (atrBuf.length != atrLen || atrLen != 4) {
            return -EPARAM;
        }
        // The ATR is a 4-byte read with option 0x00 from address 0.
        return read((byte) 0x00, (byte) 0, atrBuf, atrLen);
    }

    /**
     * modify sle4442 card password
     */
    public int modifyKey(byte[] oldPwd, byte[] newPwd) {
        if (oldPwd == null || newPwd == null) {
            return -ENULL;
        }
        if (oldPwd.length != 3 || newPwd.length != 3) {
            return -EPARAM;
        }
        // Passes a fixed 0x01 mode together with both 3-byte passwords.
        return mPosManager.iccSle4442ModifyKey((byte) 0x01, oldPwd, oldPwd.length, newPwd, newPwd.length);
    }

    /**
     * enable sle4442 card
     */
    public int open() {
        return mPosManager.iccSle4442Open();
    }

    /**
     * read sle4442 card data
     */
    public int read(byte readOption, byte readStartAddress, byte[] readBuffer, int readBufferLen) {
        if (readBuffer == null) {
            return -ENULL;
        }
        // Length outside 1..256 returns -242 before the option is checked; the options accepted
        // are 0x00, 0x80 and 0xC0.
        if (readBufferLen <= 0 || readBufferLen > 256) {
            return -EOOB;
        }
        if (readOption != 0x00 && readOption != (byte) 0x80
                && readOption != (byte) 0xC0) {
            return -EPARAM;
        }
        if (readBuffer.length != readBufferLen) {
            return -EPARAM;
        }
        return mPosManager.iccSle4442Read(readOption, readStartAddress, readBuffer, readBufferLen);
    }

    /**
     * query remaining sle4442 password verification attempts
     */
    public int remainCheckTime() {
        byte[] errBuf = new byte[1];
        int rc = -1;
        // Reads one byte with option 0xC0 and passes any negative read result through unchanged.
        rc = read((byte) 0xC0, (byte) 0, errBuf, 1);
        if (rc < 0) {
            return rc;
        }
        byte tmpCnt = errBuf[0];
        // Counts the set bits among the low three: 0x07 gives 3, 0x05 gives 2 and 0x00 gives 0;
        // the higher bits are ignored.
        return (tmpCnt & 0x04) / 4 + (tmpCnt & 0x02) / 2 + (tmpCnt & 0x01);
    }

    /**
     * verify sle4442 card password
     */
    public int verifyKey(byte[] pwd) {
        if (pwd == null) {
            return -ENULL;
        }
        if (pwd.length != 3) {
            return -EPARAM;
        }
        return mPosManager.iccSle4442VerifyKey(pwd);
    }

    /**
     * write sle4442 card
     */
    public int wirte(byte wirteOption, byte wirteStartAddress, byte[] wirteBuffer, int wirteBufferLen) {
        if (wirteBuffer == null) {
            return -ENULL;
        }
        // Uses the same length, option and buffer-size checks as read.
        if (wirteBufferLen <= 0 || wirteBufferLen > 256) {
            return -EOOB;
        }
        if (wirteOption != 0x00 && wirteOption != (byte) 0x80
                && wirteOption != (byte) 0xC0) {
            return -EPARAM;
        }
        if (wirteBuffer.length != wirteBufferLen) {
            return -EPARAM;
        }
        return mPosManager.iccSle4442Write(wirteOption, wirteStartAddress, wirteBuffer, wirteBufferLen);
    }

}
