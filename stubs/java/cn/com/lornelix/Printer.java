package cn.com.lornelix;

import android.content.Context;

/**
 * Stand-in for the terminal SDK's printer subsystem: opens and closes the printer through
 * PosManager's printer natives. mCallBack receives PosManager's printer-complete event.
 */
public class Printer {
    public PrinterCallBack mCallBack;
    private final PosManager mPosManager = PosManager.create();

    protected Printer(Context context) {
    }

    public int open() {
        return mPosManager.printerOpen();
    }

    public int close() {
        return mPosManager.printerClose();
    }

    public interface PrinterCallBack {
        void onFinsh();

        void onError(int result);
    }
}
