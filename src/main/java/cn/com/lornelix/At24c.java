/*
 * Thin wrapper for an AT24C memory card: each method takes PosManager.create() on every call and
 * forwards its arguments unchanged, returning the native status code.
 */
package cn.com.lornelix;

public class At24c {
    /**
     * Type codes numbered 1 to 6; they are not final, so any caller can reassign them.
     */
    public static int AT24C01 = 1;
    public static int AT24C02 = 2;
    public static int AT24C04 = 3;
    public static int AT24C08 = 4;
    public static int AT24C16 = 5;
    public static int AT24C64 = 6;

    public int checkType() {
        return PosManager.create().iccAt24cCheckType();
    }

    public int close() {
        return PosManager.create().iccAt24cClose();
    }

    public int open() {
        return PosManager.create().iccAt24cOpen();
    }

    /**
     * Offset, buffer and length get no checks here, so all bounds are left to PosManager.
     */
    public int read(int offset, byte[] buf, int length) {
        return PosManager.create().iccAt24cRead(offset, buf, length);
    }

    public int write(int offset, byte[] buf, int length) {

        return PosManager.create().iccAt24cWrite(offset, buf, length);
    }
}
