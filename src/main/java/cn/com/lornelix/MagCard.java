/*
 * Wraps magnetic stripe reader calls on PosManager, adding range checks on track numbers and
 * buffers and keeping a swipe callback. The expected order is open, which sends the current LRC
 * setting, then optionally registerNotifier, then reading each track's length, data and error,
 * then close. On success close also drops the callback and unregisters notification. Errors are
 * negative codes, and -101 marks arguments rejected here before any hardware call.
 */
package cn.com.lornelix;

public final class MagCard {
    public static final int MAGCARD_CMD_OK = 1;
    public static final int MAGCARD_CMD_ERROR = -38401;
    public static final int MAGCARD_OPEN_ERROR = -38402;
    public static final int MAGCARD_CLOSE_ERROR = -38403;

    public static final int MAGCARD_SWIPE_CARD_ERROR = -38404;
    public static final int MAGCARD_CANCEL_SWIPE_CARD_ERROR = -38405;
    public static final int MAGCARD_NO_SWIPE_CARD = -38406;
    public static final int MAGCARD_READ_DATA_ERROR = -38407;
    public static final int MAGCARD_HAS_OPEN_BEFORE = -38415;
    public static final int MAGCARD_INIT_ERROR = -38414;
    public static final int MAGCARD_NO_OPEN = -38416;
    public static final int MAGCARD_ON_GET_DATA_LENGTH = -38417;

    /**
     * 第1磁道数据
     **/
    public static final int FIRST_TRACK = 1;
    /**
     * 第2磁道数据
     **/
    public static final int SECOND_TRACK = 2;
    /**
     * 第3磁道数据
     **/
    public static final int THIRD_TRACK = 3;
    private PosManager mPosManager = PosManager.create();
    public MagcardCallback mCallback;
    /**
     * Read only by open, so enableLRC must be called before open to affect the session it starts.
     */
    private boolean gEnableLRC = true;

    protected MagCard() {

    }

    //关闭磁卡。
    //@return{int} < 0 错误码 = 1 成功

    public int close() {
        int ret = mPosManager.msrClose();
        // The callback and notifier are released only when the reader reports success (1); on
        // failure both stay as they were.
        if (ret == MAGCARD_CMD_OK) {
            //置空回调对象
            mCallback = null;
            //注销消息通知
            mPosManager.msrUnregisterNotifier();
        }
        return ret;
    }

    /**
     * 设置LRC校验是否开启
     *
     * @param enableLrc {boolean} 是否开启LRC校验。
     */
    public void enableLRC(boolean enableLrc) {
        gEnableLRC = enableLrc;
    }

    //获取磁卡数据
    //trackid 磁道索引
    //data 数据指针
    public int getTrackData(int trackid, byte[] data) {

        if (!(trackid >= 1 && trackid <= 3)) return -101;
        int len = 0;
        switch (trackid) {
            case FIRST_TRACK:
                len = 79;
                break;
            case SECOND_TRACK:
                len = 40;
                break;
            case THIRD_TRACK:
                len = 107;
                break;
        }
        // Minimum buffer sizes are 79, 40 and 107 bytes for tracks 1, 2 and 3; for example, track
        // 2 with a 37-byte array returns -101 without reading.
        if (data.length < len) return -101;
        return mPosManager.msrGetTrackData(trackid, data);
    }

    //磁卡数据长度
    //trackid 磁道索引
    public int getTrackDataLength(int trackid) {
        if (trackid >= 1 && trackid <= 3)
            return mPosManager.msrGetTrackDataLength(trackid);
        else
            return -101;
    }


    //磁道错误码
    //trackid 磁道索引
    public int getTrackError(int trackid) {
        if (trackid >= 1 && trackid <= 3)
            return mPosManager.msrGetTrackError(trackid);
        else
            return -101;
    }

    public int open() {
        return mPosManager.msrOpen_int1(gEnableLRC);
    }


    /**
     * 注册磁卡刷卡回调函数
     *
     * @param callback 回调对象。{@link MagcardCallback}
     */
    public int registerNotifier(MagcardCallback callback) {
        if (callback == null) {
            return -101;
        }

        int ret = mPosManager.msrRegisterNotifier();
        // The callback is stored only when registration returns 1; otherwise the previous
        // mCallback is left as it was.
        if (ret == 1) {
            mCallback = callback;
        }
        return ret;
    }

    /**
     * 注销磁卡刷卡回调函数,注销成功之后可以调用{@link #registerNotifier(MagcardCallback)}再进行注册
     *
     * @return 是否注销成功。
     */
    public int unRegisterNotifier() {
        //置空回调对象
        mCallback = null;
        //注销消息通知
        return mPosManager.msrUnregisterNotifier();
    }

    public interface MagcardCallback {
        /**
         * 刷卡完毕时回调该函数
         */
        void onCardSwiped();

        /**
         * 刷卡时发生错误时回调该函数
         */
        void onError();
    }
}
