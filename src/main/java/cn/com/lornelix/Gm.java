package cn.com.lornelix;

/**
 * 该类用于GM相关加解密
 *
 */
public class Gm {
    /**
     * Every method forwards its arguments to PosManager unchanged. No lengths, indexes or buffer
     * sizes are checked here, so arrays must already match the lengths passed with them.
     */
    private PosManager mPosManager;

    /**
     * Protected, so instances come from within the package or from subclasses.
     */
    protected Gm() {
        mPosManager = PosManager.create();
    }

    /**
     * 打开
     *
     * @param keyIndex 密钥索引
     * @param key      密钥值
     * @return &gt;= 0 表示密钥索引   &lt;0表示失败
     */
    public int open(byte[] keyIndex, int key) {
        // A non-negative result is the key index; a negative one is an error.
        return mPosManager.gmOpen(keyIndex, key);
    }

    /**
     * SM1加解密算法
     *
     * @param isEncrypt 加密与解密
     * @param key_index ？
     * @param ivk       ？
     * @param datas     数据明文
     * @param len       数据长度
     * @return 返回加解密后的结果
     */
    public int sm1(byte[] isEncrypt, int key_index, byte[] ivk, byte[] datas, int len) {
        return mPosManager.gmSm1(isEncrypt, key_index, ivk, datas, len);
    }

    /**
     * SM2加解密
     *
     * @param isEncrypt  加密与解密
     * @param key_index  密钥索引
     * @param datas      数据明文
     * @param data_len   数据长度
     * @param resultData 结果数据
     * @param pn         数据
     * @return &gt;=0表示成功，无错误，可以获得正确加解密后的结果; &lt;0 表示加解密失败
     */
    public int sm2(byte[] isEncrypt, int key_index, byte[] datas, int data_len, byte[] resultData, int pn) {
        return mPosManager.gmSm2(isEncrypt, key_index, datas, data_len, resultData, pn);
    }

    /**
     * SM2签名功能
     *
     * @param in        ?
     * @param data_len  数据长度
     * @param signs     ?
     * @param ivk       ?
     * @param key       ?
     * @param key_len   ?
     * @param data_out  ?
     * @return &gt;=0表示成功; &lt;0 表示失败
     */
    public int sm2Sign(byte[] in, int data_len, byte[] signs, byte[] ivk, byte[] key, int key_len, byte[] data_out) {
        return mPosManager.gmSm2Sign(in, data_len, signs, ivk, key, key_len, data_out);
    }

    /**
     * SM2签名验证
     *
     * @param in          ?
     * @param data_len    数据长度
     * @param signs       ?
     * @param ivk         ?
     * @param signed_data ?
     * @param verify_flag ?
     * @return 0代表验签成功
     */
    public int sm2Verify(byte[] in, int data_len, byte[] signs, byte[] ivk, byte[] signed_data, int verify_flag) {
        return mPosManager.gmSm2Verify(in, data_len, signs, ivk, signed_data, verify_flag);
    }

    /**
     * SM4加解密算法
     *
     * @param kek        ？
     * @param kek_len    ? 长度
     * @param input      输入值
     * @param encrypt    加密方式（加密或解密）
     * @param resultData 返回结果值
     * @param pn         数据
     * @return 结果码
     */
    public int sm4(byte[] kek, int kek_len, byte[] input, byte[] encrypt, byte[] resultData, int pn) {
        return mPosManager.gmSm4(kek, kek_len, input, encrypt, resultData, pn);
    }

    /**
     * SM2 导出公钥
     *
     * @param index    密钥索引
     * @param publicKC 公钥
     * @return 结果码
     */
    public int sm2ExportPK(int index, byte[] publicKC) {
        return mPosManager.gmSm2ExportPK(index, publicKC);
    }

    /**
     * SM3摘要算法
     *
     * @param msg       数据
     * @param msg_len   数据长度
     * @param resultMsg 返回结果
     * @return result_len: &gt;=0表示的是SM3计算结果的实际数据长度，否则计算失败.
     */
    public int sm3(byte[] msg, int msg_len, byte[] resultMsg) {
        // When not negative, the return value is the number of digest bytes written into
        // resultMsg, so resultMsg must be large enough for the digest.
        return mPosManager.gmSm3(msg, msg_len, resultMsg);
    }

    /**
     * 获取随机数
     *
     * @param len       长度
     * @param resultRnd 内容
     * @return 0表示正确，小于0表示错误
     */
    public int getRand(int len, byte[] resultRnd) {
        // len is not compared with resultRnd.length here.
        return mPosManager.gmRand(len, resultRnd);
    }

    /**
     * 关闭
     *
     * @return &gt;=0    表示成功，无错误; &lt;0    表示失败
     */
    public int close() {
        // Nothing in this class calls close; the caller owns the open session.
        return mPosManager.gmClose();
    }
}
