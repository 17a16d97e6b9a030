package cn.com.lornelix;

public final class Buzzer {
    private PosManager mPosManager = PosManager.create();

    protected Buzzer() {
    }

    public int close() {
        return mPosManager.buzzerClose();
    }

    public int open() {
        return mPosManager.buzzerOpen();
    }

    public int openBuzzerAndLed() {
        return mPosManager.openBuzzerAndLed();
    }

    /**
     * start beep
     * 
     * @param time
     *            beep time, in [1,60000]
     * @param vol
     *            in [1,6000]
     * @return Integer
     */
    public int startBeep(int time, int vol) {
        // Accepts time 1..60000 and vol 1..6000 inclusive. Anything else returns -101 without
        // reaching the device.
        if(time <= 0 || time > (60 * 1000) || vol <= 0 || vol > 6000) {
            return -101;
        }
        return mPosManager.buzzerStartBeep(time, vol);
    }

    public int stopBeep() {
        return mPosManager.buzzerStopBeep();
    }

    /**
     * start beep with the default second argument 3000
     * 
     * @param time
     *            beep time, in [1,60000]
     * @return Integer
     */
    public int startBeep(int time) {
        if(time <=0 || time > (60 * 1000)) {
            return -101;
        }
        // Same time limits as the two-argument form, with vol fixed at 3000.
        return mPosManager.buzzerStartBeep(time, 3000);
    }

}
