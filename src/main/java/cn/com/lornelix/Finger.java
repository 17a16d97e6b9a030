/*
 * Wraps the fingerprint-module calls on PosManager and checks arguments locally, returning negated
 * error constants before the device is reached. Enrollment takes one image per pass, generates
 * features into buffers 1 to n and waits for the finger to lift. When there is more than one pass
 * it merges them into buffer 1, then stores buffer 1 under the requested id. One-to-one
 * verification loads the stored template into buffer 1, generates the live features into buffer 0
 * and matches the two; one-to-many verification generates into buffer 0 and searches the library.
 * grabImgProcess polls the sensor, prompting the listener each round, until a finger is detected
 * or a timeout in milliseconds passes.
 */
package cn.com.lornelix;

import android.util.Log;

/**
 * 指纹模块相关
 */
public class Finger {
    /**
     * Feature buffer for the freshly captured finger during verification; fingerGenerateChar is
     * the only checked call that accepts buffer 0.
     */
    private static final int TMP_BUF_ID = 0;
    /**
     * Feature buffer that holds the stored or merged template; the merge, load and store checks
     * accept only buffers 1 to 4.
     */
    private static final int TM_BUF_ID = 1;
    private static final int MERGE_CHAR_NUM = 1;
    /**
     * Default number of captures used by the two-argument entryFingerprint; this is also the
     * largest fpCount that method allows.
     */
    private static final int MERGE_COUNT = 4;

    // 错误码，返回时取负值
    private static final int ENULL = 240;
    private static final int EPARAM = 241;
    private static final int EOOB = 242;
    /**
     * grabImgProcess returns -243 when no finger is detected before the timeout.
     */
    private static final int ETIMEOUT = 243;

    /**
     * 入指纹类型
     */
    public enum Type {
        /**
         * 取图错误
         */
        GRAB_IMG,
        /**
         * 指纹转换失败
         */
        GENERATE_CHAR,
        /**
         * 指纹合成失败
         */
        MERGE_CHAR,
        /**
         * 指纹存储失败
         */
        STORE_CHAR
    }

    private PosManager mPosManager;

    public Finger() {
        mPosManager = PosManager.create();
    }

    /**
     * 取图处理过程类
     */
    public interface OnGrapImgProcessListener {
        /**
         * 提示用户放上手指头(以便捕捉指纹)
         */
        void putFinger();
    }

    /**
     * 指纹录入过程类 比原有的步骤多了一些提示
     */
    public interface OnEntryFingerListener extends OnGrapImgProcessListener {
        /**
         * 开始
         *
         * @param count 当前录入的次数
         */
        void onEntryFinger(int count);

        /**
         * 录入成功
         *
         * @param count 成功录入的次数
         */
        void onSuccess(int count);

        /**
         * 录入失败
         *
         * @param count  录入的第几次
         * @param type   失败的类型
         * @param result 详细错误码
         */
        void onFailed(int count, Type type, int result);

        /**
         * 上传图片的过程，读取图片
         */
        void onUpImg();

        /**
         * 移除手指头
         */
        void removeFinger();
    }

    /**
     * 打开 指纹服务
     *
     * @return &lt;0 表示失败
     */
    public int open() {
        // Opens the module at a fixed device path with a fixed second argument and returns the
        // device result unchanged.
        return mPosManager.fingerOpen("/dev/zwma6_fingerprint:000", 26);
    }

    private int downChar(int type, byte[] buf) {
        return mPosManager.fingerDownChar(type, buf);
    }

    private int upChar(int type, byte[] buf) {
        return mPosManager.fingerUpChar(type, buf);
    }

    private int fingerMergeChar(int bufferId, int count) {
        // The merge target must be buffer 1 to 4; the target is checked before the count.
        if (bufferId < 1 || bufferId > 4) {
            return -EPARAM;
        }

        if (count < 2 || count > 4) {
            // 只支持两指至四指指纹合成
            return -EPARAM;
        }

        return mPosManager.fingerMergeChar(bufferId, count);
    }

    private int fingerLoadChar(int bufferId, int localID) {
        if (bufferId < 1 || bufferId > 4) {
            return -EPARAM;
        }

        // A negative storage id returns -241 without calling the device.
        if (localID < 0) {
            return -EPARAM;
        }

        return mPosManager.fingerLoadChar(bufferId, localID);
    }

    /**
     * Accepts buffers 0 to 4, one wider than the other buffer checks, so buffer 0 used by
     * verification passes.
     */
    private int fingerGenerateChar(int bufferId) {
        // 模块生成bufferId号特征缓冲区的指纹特征
        if (bufferId < 0 || bufferId > 4) {
            return -EPARAM;
        }

        return mPosManager.fingerGenerateChar(bufferId);
    }

    /**
     * 验证指定指纹 包含取图
     *
     * @param id       指纹id
     * @param listener 取图监听
     * @return &gt;=0 表示成功
     * <br>&lt;0 表示失败，返回失败错误码   本地：一对一
     */
    public int verifyFinger(int id, OnGrapImgProcessListener listener) throws InterruptedException {
        // 1.参数检查
        if (id < 0) {
            return -EPARAM;
        }

        // 2.加载指定id的指纹到特征缓冲区TM_BUF_ID
        int ret = mPosManager.fingerLoadChar(TM_BUF_ID, id);

        // A failed load returns before any image is taken, so the listener is never prompted.
        if (ret < 0) {
            return ret;
        }

        // 3.取指纹图像
        ret = grabImgProcess(10000, listener);

        // A timeout comes back from grabImgProcess as -243 and is returned here as is.
        if (ret < 0) {
            return ret;
        }

        // 4.生成指纹特征到特征缓冲区0
        ret = fingerGenerateChar(TMP_BUF_ID);

        if (ret < 0) {
            return ret;
        }

        // 5.比对特征缓冲区的指纹
        ret = mPosManager.fingerMatchChar(TM_BUF_ID, TMP_BUF_ID);

        // The match result is returned unchanged, so success and failure follow the device's own
        // codes.
        return ret;
    }

    public int grabImgProcess(int timeout, OnGrapImgProcessListener listener)
            throws InterruptedException {
        // nanoTime is monotonic, so changes to the wall clock do not affect the timeout.
        long startTime = System.nanoTime();
        int ret = -1;

        // ret starts at -1 so the loop runs at least once; it ends on the first non-negative check
        // result, which is then returned.
        while (ret < 0) {
            // The 5 ms pause sets the polling pace; the listener is prompted every round, so
            // putFinger can be called many times.
            Thread.sleep(5);
            if (listener != null) {
                listener.putFinger();
            }

            // Converts elapsed nanoseconds to milliseconds: 10,250,000,000 ns / 1000 / 1000 =
            // 10250 ms, which meets a 10000 ms timeout. This check runs before the sensor poll in
            // each round.
            int time = (int) ((System.nanoTime() - startTime) / 1000 / 1000);
            if (time >= timeout) {
                // 超时
                return -ETIMEOUT;
            }

            ret = fingerGrabCheck();
            Log.i("finger_test", "finger grab check ret:" + ret);
        }

        return ret;
    }

    /**
     * 设置指纹通讯密码
     *
     * @param passwd 指纹通讯密码
     * @return &gt;=0 name  表示成功 返回通讯密码校验结果
     * <br>&lt;0 表示失败 返回失败错误码
     */
    @Deprecated
    public int setPwd(int passwd) {
        if (passwd < 0) {
            return -EPARAM;
        }

        // Dividing by 10,000,000 rejects values above 8 digits: 99,999,999 gives 9 and passes,
        // while 100,000,000 gives 10 and returns -241.
        if (passwd / (10 * 1000 * 1000) >= 10) {
            // 密码最多8位
            return -EPARAM;
        }

        return mPosManager.fingerSetPwd(passwd);
    }

    private int fingerReboot(byte[] random_code, int len) {
        if (random_code == null) {
            return -ENULL;
        }

        // Both the array length and len must be exactly 16.
        if (random_code.length != len || len != 16) {
            return -EPARAM;
        }

        return mPosManager.fingerReBoot(random_code, len);
    }

    /**
     * 验证通讯密码
     *
     * @param passwd 指纹通讯密码
     * @return &gt;=0 name  表示成功 返回通讯密码校验结果
     * <br>&lt;0 表示失败 返回失败错误码
     */
    @Deprecated
    public int verifyPwd(int passwd) {
        if (passwd < 0) {
            return -EPARAM;
        }

        // Applies the same 8-digit limit as setPwd.
        if (passwd / (10 * 1000 * 1000) >= 10) {
            // 密码最多8位
            return -EPARAM;
        }

        return mPosManager.fingerVfyPwd(passwd);
    }

    /**
     * 检测指纹接入状况
     *
     * @return &gt;=0 表示有手指
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int fingerGrabCheck() {
        return mPosManager.fingerGrabCheck();
    }

    /**
     * 删除指定ID区域存储的指纹模板
     *
     * @param localID 指纹id
     * @return 0 表示成功<br>其它 失败
     */
    public int deleteFinger(int localID) {
        if (localID < 0) {
            return -EPARAM;
        }

        return mPosManager.fingerDeleteFinger(localID);
    }

    /**
     * 清空指纹特征库
     *
     * @return 0 表示成功<br>其它 失败
     */
    public int deleteAllFingers() {
        return mPosManager.fingerDeleteAllFingers();
    }

    /**
     * 获取指纹特征库中的模板个数
     *
     * @return 指纹总数
     */
    public int getFingersCount() {
        return mPosManager.fingerListAllFingers();
    }

    /**
     * 读取系统基本参数
     *
     * @param info 长度为64字节的的字节数组
     * @return &gt;=0 表示成功  返回指纹基本信息
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int getDevInfo(byte[] info) {
        if (info == null) {
            return -ENULL;
        }

        // The buffer must be exactly 64 bytes; a larger buffer is rejected too.
        if (info.length != 64) {
            return -EPARAM;
        }

        return mPosManager.fingerGetInfo(info);
    }

    private int fingerGetRandomCode(byte[] rand) {
        if (rand == null) {
            return -ENULL;
        }

        // The buffer must be exactly 16 bytes, matching what fingerReboot requires.
        if (rand.length != 16) {
            return -EPARAM;
        }

        return mPosManager.fingerGetRandomCode(rand);
    }

    /**
     * 获取指纹模块的序列号
     *
     * @param sn 长度为32字节的字节数组
     * @return &gt;=0 表示成功
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int getSN(byte[] sn) {
        if (sn == null) {
            return -ENULL;
        }

        // The buffer must be exactly 32 bytes.
        if (sn.length != 32) {
            return -EPARAM;
        }

        return mPosManager.fingerGetSN(sn);
    }

    /**
     * 指纹录入
     *
     * @param localID 存储的指纹id
     * @param listener 指纹录入监听
     *
     * @return 0 表示成功 <br>&lt;0 表示失败
     *
     * @throws InterruptedException 中断异常
     * */
    public int entryFingerprint(int localID, OnEntryFingerListener listener) throws InterruptedException {
        // Uses four captures and a 10-second timeout for each image grab.
        return entryFingerprint(localID, MERGE_COUNT, 10 * 1000, listener);
    }

    /**
     * @param localID   指纹id
     * @param fpCount   指纹次数
     * @param timeout   超时时间
     * @param listener  指纹录入监听
     * @return 0表示成功&lt;0表示失败
     * @throws InterruptedException 中断异常
     */
    public int entryFingerprint(int localID, int fpCount, int timeout, OnEntryFingerListener listener) throws InterruptedException {
        // Zero or more than 4 captures is rejected before any prompt, because feature buffers 1 to
        // 4 are the only targets.
        if (fpCount < 1 || fpCount > 4) {
            return -EPARAM;
        }

        int ret = 0;

        // Pass i generates into buffer i, so with fpCount 3, buffers 1, 2 and 3 are filled and
        // then merged; the count given to listener callbacks starts at 1.
        for (int i = 1; i <= fpCount; i++) {
            // 1.开始提示
            if (listener != null) {
                listener.onEntryFinger(i);
            }

            // 2.取指纹图像
            ret = grabImgProcess(timeout, listener);

            // A grab failure or timeout ends enrollment at once; buffers already generated are
            // left unused and nothing is stored.
            if (ret < 0) {
                if (listener != null) {
                    listener.onFailed(i, Type.GRAB_IMG, ret);
                }

                return ret;
            } else {
                if (listener != null) {
                    listener.onUpImg();
                }
            }

            // 3.生成指纹特征到特征缓冲区
            ret = fingerGenerateChar(i);

            if (ret < 0) {
                if (listener != null) {
                    listener.onFailed(i, Type.GENERATE_CHAR, ret);
                }

                return ret;
            } else if (listener != null) {
                listener.onSuccess(i);
            }

            // 4.检测手指是否已离开
            while (true) {
                // Polls every 1 ms with no timeout, so this loop runs until the check returns
                // non-zero; removeFinger is called on each round that still reads 0.
                Thread.sleep(1);

                // Any non-zero result, including a negative error, is taken to mean the finger has
                // left.
                ret = fingerGrabCheck();
                if (ret != 0) {
                    // 手指已离开
                    break;
                } else if (listener != null) {
                    // 手指仍在
                    listener.removeFinger();
                }
            }
        }

        // With one capture, buffer 1 already holds the features, so merging is skipped and
        // storeChar saves buffer 1 directly.
        if (fpCount > 1) {
            // 合成指纹模板
            ret = fingerMergeChar(TM_BUF_ID, fpCount);
            if (ret < 0) {
                if (listener != null) {
                    // -1 is passed as the count for failures that happen after the per-capture
                    // loop, where there is no capture number.
                    listener.onFailed(-1, Type.MERGE_CHAR, ret);
                }

                return ret;
            }
        }

        // 5.存储指纹到指定位置
        ret = storeChar(TM_BUF_ID, localID);

        if (ret < 0) {
            if (listener != null) {
                listener.onFailed(-1, Type.STORE_CHAR, ret);
            }

            return ret;
        }

        // A non-negative result from storeChar is reported as 0.
        return 0;
    }

    /**
     * 在指纹库中搜索匹配的指纹，一对多
     *
     * @return 搜索结果，小于0返回错误码
     */
    public int verifyFingerAll(OnGrapImgProcessListener listener) throws InterruptedException {
        // 1.取指纹图像
        int ret = grabImgProcess(10000, listener);

        if (ret < 0) {
            return ret;
        }

        // 2.生成指纹特征到特征缓冲区0
        ret = fingerGenerateChar(TMP_BUF_ID);

        if (ret < 0) {
            return ret;
        }

        // 3.在指纹模块中搜索指定特征
        ret = mPosManager.fingerSearchChar(TMP_BUF_ID, 0, 100);

        return ret;
    }

    /**
     * 检测下一个有效的id
     *
     * @return &gt;=0 表示成功 返回当前有效指纹id
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int getNextEmptyID() {
        return mPosManager.fingerNextEmptyID();
    }

    /**
     * 更新指纹bin文件
     *
     * @param bin bin file
     */
    public int updateBin(byte[] bin) {
        if (bin == null) {
            return -ENULL;
        }

        // The random code must be exactly 16 bytes for both fingerGetRandomCode and fingerReboot
        // to accept it.
        byte[] rand = new byte[16];

        // get rand
        int ret = fingerGetRandomCode(rand);

        if (ret < 0) {
            return ret;
        }

        // reboot
        ret = fingerReboot(rand, 16);

        // A failed reboot stops before the image is sent.
        if (ret < 0) {
            return ret;
        }

        // update bin;
        return mPosManager.fingerUpdate(bin, bin.length);
    }

    /**
     * 更新指纹bin文件,不用重启
     *
     * @param bin bin file
     * @return &gt;=0 表示成功
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int updateBinStraight(byte[] bin) {
        if (bin == null) {
            return -ENULL;
        }

        // Skips the random-code and reboot steps of updateBin; an empty array is passed through
        // with length 0.
        return mPosManager.fingerUpdate(bin, bin.length);
    }

    /**
     * 上传图片
     *
     * @param image 图像
     * @return &gt;=0 表示成功
     * <br>&lt;0 表示失败 返回失败错误码
     */
    public int upImage(byte[] image) {
        // An empty image is treated like null and returns -240.
        if (image == null || image.length == 0) {
            return -ENULL;
        }

        return mPosManager.fingerUpImg(image, image.length);
    }

    /**
     * 保存到缓冲区指定id中
     *
     * @param bufferId 缓冲区（范围：1 ~ 4）
     * @param localID  指定存储区（不小于0）
     * @return 0为正确，小于0则失败
     */
    public int storeChar(int bufferId, int localID) {
        if (bufferId < 1 || bufferId > 4) {
            //当前缓冲区给1 - 4
            return -EPARAM;
        }

        if (localID < 0) {
            return -EPARAM;
        }

        return mPosManager.fingerStoreChar(bufferId, localID);
    }

    /**
     * 导出指纹对应的字符
     *
     * @param localID       指纹id
     * @param outputFingers 指纹文件
     * @return 0为正确，小于0则失败
     */
    public int exportChar(int localID, byte[] outputFingers) {
        // An output buffer that is null or under 2048 bytes returns a plain -1 rather than one of
        // the error constants.
        if (outputFingers == null || outputFingers.length < 2048) {
            return -1;
        }

        // Checks that the id holds a template first; any non-zero result, including a positive
        // one, aborts and is returned.
        int ret = checkIDTemplate(localID);
        if (ret != 0) {
            Log.e("Finger", "checkIDTemplate exist failed");
            return ret;
        }

        // Loading into buffer 1 overwrites whatever template or merge result it held before.
        ret = fingerLoadChar(TM_BUF_ID, localID);
        if (ret != 0) {
            Log.e("Finger", "loadChar failed");
            return ret;
        }

        return upChar(TM_BUF_ID, outputFingers);
    }

    /**
     * 检查模块内指定id位置是否存在指纹特征
     *
     * @return 0表示成功
     */
    public int checkIDTemplate(int id) {
        if (id < 0) {
            return -EPARAM;
        }

        return mPosManager.fingerCheckIDTemplate(id);
    }

    /**
     * 关闭指纹服务
     *
     * @return 0表示成功，非0失败
     */
    public int close() {
        return mPosManager.fingerClose();
    }
}
