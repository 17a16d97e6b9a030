package cn.com.lornelix;

/**
 * Colors run from 1 to 4 (RED, BLUE, GREEN, YELLOW). Each per-color method rejects any other value
 * with -101 before touching the hardware.
 */
public final class Led {
    //红灯
    public static final int RED=1;
    //蓝灯
    public static final int BLUE=2;
    //绿灯
    public static final int GREEN=3;
    //黄灯
    public static final int YELLOW=4;
    private PosManager mPosManager = PosManager.create();
    public ledCallback mCallback;

    protected Led() {
    }

    private int blink(int color,int ontime,int offtime,int flash){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledBlink(color, ontime, offtime, flash);
    }

    //取消闪烁
    //@param {int} color 需要取消的灯
    //@return{int} < 0 错误码 = 0 成功
    private int cancelBlink(int color){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledCancelBlink(color);
    }

    private int startBlink(int color,int ontime,int offtime,int flash){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledStartBlink(color,ontime, offtime,flash);
    }

    //关闭指定灯
    //@param {int} color 哪盏灯 1 red 2 blue 3 green 4yellow
    //@return{int} < 0 错误码 = 0 成功
    public int close(int color){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledClose(color);
    }


    //判断灯如何状态
    //@param {int} color 哪盏灯 1 red 2 blue 3 green 4yellow
    //@return{boolean} true 打开 false 关闭
    public boolean getStatus(int color){
        // Throws instead of returning -101 because a boolean result has no room for an error code.
        if(color<1||color>4)
            throw new IllegalArgumentException("invalid index "+color);
        // Only a status of exactly 1 counts as on. Any other value, including negative results,
        // reads as off.
        return mPosManager.ledGetStatus(color)==1;
    }

    //关闭指定灯
    //@param {int} color 哪盏灯 1 red 2 blue 3 green 4yellow
    //@return{int} < 0 错误码 = 0 成功
    public int off(int color){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledOff(color);
    }

    //打开指定灯
    //@param {int} color 哪盏灯 1 red 2 blue 3 green 4yellow
    //@return{int} < 0 错误码 = 0 成功
    public int on(int color){
        if(color<1||color>4)
            return -101;

        return mPosManager.ledOn(color);
    }

    //初始化灯(一些控制灯参数，灯光复用)
    //@param {int} color 哪盏灯 1 red 2 blue 3 green 4yellow
    //@return{int} < 0 错误码 = 0 成功
    public int open(int color){
        if(color<1||color>4)
            return -101;
        return mPosManager.ledOpen(color);
    }

    /**
     * pinLedOn and pinLedOff share pinLedOnOrOff, passing 1 and 2 respectively.
     */
    public int pinLedOff(){
        return mPosManager.pinLedOnOrOff(2);
    }

    public int pinLedOn(){
        return mPosManager.pinLedOnOrOff(1);
    }

    private interface ledCallback{
        void onLedBlinkEnd();
    }
}
