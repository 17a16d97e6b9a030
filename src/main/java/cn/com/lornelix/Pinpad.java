/*
 * Checks arguments for pinpad and key-storage operations and forwards them to a PosManager
 * instance that each object holds, returning the native result as an int, a boolean, a byte array,
 * or a message kept in strLastError for getLastError. Two styles of input session share instance
 * state. selectKey and setPinLength store a key selection and PIN lengths that calcMAC,
 * encryptString and both calcPinBlock overloads read later. startPinInput closes and reopens the
 * device, sets lengths and timeouts, and builds a PasswordView whose confirm callback computes the
 * PIN block from the card number and key id it stored. close clears the selected-key fields, so
 * selectKey must be called again before the selected-key paths work.
 */
package cn.com.lornelix;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

/** 操作密码键盘
 * 支持ICBC标准和银联标准调用
 * */
public final class Pinpad {
    /**
     * Result codes a caller can compare against ints passed through from PosManager; no method in
     * this class assigns any of the -376xx values itself.
     */
    public static final int PINPAD_NO_ACTION = -37632; //未进行按键处理
    public static final int PINPAD_BUSY_DOING_INPUT = -37633; //正在输入
    public static final int PINPAD_REFUSE_EXECUTE = -37634; //拒绝执行操作
    public static final int PINPAD_INPUT_TIMEOUT = -37635; //输入超时
    public static final int PINPAD_CANCEL_BY_USER = -37636; //用户按取消键
    public static final int PINPAD_REPEAT_OPERATION = -37637; //重复操作
    public static final int PINPAD_PASSWORD_ERROR = -37638; //密码错误
    public static final int PINPAD_SERIAL_PORT_PARAMETER_UNREASONABLE = -37639; //串口参数不合理
    public static final int PINPAD_UPDATE_USER_KEY_ERROR = -37642; //更新用户密钥失败
    public static final int PINPAD_UPDATE_MASTER_KEY_NEW_KEY_ERROR = -37643; //更新主密钥参数新密钥错误
    public static final int PINPAD_CLACULATE_MAC_ERROR = -37644; //计算MAC失败
    public static final int PINPAD_CLACULATE_BLOCK_ERROR = -37645; //计算PIN面板失败
    public static final int PINPAD_LOGIN_VERIFY_PASSWORD_A_ERROR = -37646; //校验密码A失败
    public static final int PINPAD_LOGIN_VERIFY_PASSWORD_B_ERROR = -37647; //校验密码B失败
    public static final int PINPAD_VERIFY_PASSWORD_A_BEFORE_UPDATE_ERROR = -37648; //更新密码A前认证密码A失败
    public static final int PINPAD_VERIFY_PASSWORD_B_BEFORE_UPDATE_ERROR = -37649; //更新密码B前认证密码B失败
    public static final int PINPAD_UPDATE_PASSWORD_A_FIRST_ERROR = -37650; //更新密码A参数第一次输入密码A错误
    public static final int PINPAD_UPDATE_PASSWORD_A_SECOND_ERROR = -37651; //更新密码A参数第二次输入密码A错误
    public static final int PINPAD_UPDATE_PASSWORD_B_FIRST_ERROR = -37652; //更新密码B参数第一次输入密码B错误
    public static final int PINPAD_UPDATE_PASSWORD_B_SECOND_ERROR = -37653; //更新密码B参数第二次输入密码B错误
    public static final int PINPAD_INJECT_FIRST_TLK_ERROR = -37654; //注入首次TLK参数错误
    public static final int PINPAD_INJECT_LAST_TLK_ERROR = -37655; //注入第末次TLK参数错误
    public static final int PINPAD_INJECT_TLK_ERROR = -37656; //注入TLK参数错误
    public static final int PINPAD_INJECT_FIRST_TRK_ERROR = -37657;//注入首次TRK参数错误
    public static final int PINPAD_INJECT_LAST_TRK_ERROR = -37658;//注入第末次TRK参数错误
    public static final int PINPAD_INJECT_TRK_ERROR = -37659; //注入TRK参数错误
    public static final int PIN_SET_SPACE_TIMEOUT_ERROR = -37668; //设置空闲时间超时参数错误
    public static final int PIN_SET_TOTAL_TIMEOUT_ERROR = -37669; //设置输入总AllTimeout参数错误
    public static final int PIN_END_INPUT_ERROR = -37670; //终止输入PIN错误
    public static final int PINPAD_OPEN_FROM_POS_ERROR = -37673; //开机命令来自后台，且不是管理命令，错误
    public static final int PINPAD_CLOSE_FROM_POS_ERROR = -37676; //关机命令来自后台，错误
    public static final int PINPAD_ORDER_ERROR = -37680; //是否换主密钥参数错误
    public static final int PINPAD_READ_OLD_KEY_ERROR = -37682; //读取老主密钥应急参数错误
    public static final int PINPAD_UPDATE_MASTER_KEY_OLD_KEY_ERROR = -37683; //更新主密钥参数老密钥错误
    public static final int PINPAD_KEY_INJECT_ERROR = -37687; //密钥注入参数错误
    public static final int PINPAD_ENCRYPT_ERROR = -37688; //加解密参数错误
    public static final int PINPAD_CHOOSE_ENCRYPT_MODE_ERROR = -37686; //选择加解密运算参数错误

    /**
     * Plain result codes for open and close outcomes; no method here returns them from its own
     * checks.
     */
    public static final int PINPAD_OPEN_REPEAT_CALL_BETWEEN_APP = -111;
    public static final int PINPAD_OPEN_REPEAT_CALL_IN_APP = -112;
    public static final int PINPAD_CLOSE_NO_OPEN_BEFORE = -114;

    //---------------------JAVA异常---------------------------------
    public static final int PINPAD_PUBLIC_ERROR = -600; //参数错误
    /**
     * Together with PINPAD_PUBLIC_ERROR above, these are the codes the older methods return from
     * their own checks before any native call. The newer methods report every failed check as -101
     * instead.
     */
    public static final int PINPAD_CALLBACK_NULL = -601; //回调函数为空
    public static final int PINPAD_SELECT_KEY_PARAMETER_ERROR = -602; //选择密钥参数错误
    public static final int PINPAD_ENCRYPT_STRING_PARAMETER_OVER_ERROR = -603; //加密数据超长
    public static final int PINPAD_ENCRYPT_STRING_PARAMETER_NO_8_DOUBLE_ERROR = -604; //加密数据长度不是8的倍数
    public static final int PINPAD_MIN_LENGTH_ERROR = -605; //最小PIN长度错误
    public static final int PINPAD_MAX_LENGTH_ERROR = -606; //最大PIN长度错误
    /**
     * Every native call here is compared against 1 as its success value.
     */
    public static final int PINPAD_CMD_RIGHT = 1;
    /**
     * The four-argument calcPinBlock accepts only these two values for voice and returns
     * PINPAD_PUBLIC_ERROR for anything else.
     */
    public static final int NO_VOICE_PROMPT = 0; //无声音提示
    public static final int VOICE_PROMPT = 1; //有声音提示
    //主密钥的类型
    public static final int KEY_TYPE_DUKPT = 0;              //DUKPT
    /**
     * The key types span 0 to 4, which is exactly the TypeOfMasterKey range that selectKey,
     * calcMAC and encryptString accept.
     */
    public static final int KEY_TYPE_TDUKPT= 1;               //TDUKPT
    public static final int KEY_TYPE_MASTER = 2;              //MASTERKEY
    public static final int KEY_TYPE_PUBLIC = 3;              //PUBLIC
    public static final int KEY_TYPE_FIX = 4;                 //不分散

    //使用何种加密算法
    public static final int ALGORITH_DES = 1; //DES
    /**
     * ALGORITH_DES and ALGORITH_3DES are the inclusive bounds that selectKey checks, so only 1 or
     * 2 can be stored in Algorith.
     */
    public static final int ALGORITH_3DES = 2;  //TDES
    /**
     * setPinLength uses these as its maxFlag argument. startPinInput passes the same literal 0 and
     * 1 to set the minimum and the maximum.
     */
    public static final int MAX_PIN_LENGTH_FLAG = 1;
    public static final int MIN_PIN_LENGTH_FLAG= 0;

    /**
     * The older calcMAC accepts only mode_flag 0 or 1, matching these two values.
     */
    public static final int MACFLAG_X99 = 0;        //X9.9模式
    public static final int MACFLAG_ECB = 1;           //ECB模式


    /**
     * Card number read by calcBlock and ICBCClaculteBlock when a confirm callback fires. It is
     * assigned only after a PasswordView has been built without error, by the four-argument
     * calcPinBlock or by startPinInput.
     */
    private byte[] ASCIICardNumber;

    /**
     * Keeps the buffer passed to the four-argument calcPinBlock. The confirm callback writes its
     * result to a fresh 16-byte array instead.
     */
    private byte[] pinBlockBuffer;

    /**
     * The value -1 means nothing has been selected yet. It fails the range checks in calcMAC and
     * encryptString until selectKey succeeds, and close puts it back to -1.
     */
    private int TypeOfMasterKey = -1;

    private int MasterKeyID = -1;

    /**
     * Set by selectKey and also by a successful startPinInput. ICBCClaculteBlock reads it as the
     * key id.
     */
    private int UserKeyID = -1;

    private int Algorith = -1;

    /**
     * The voice flag (0 or 1) saved by the four-argument calcPinBlock and handed to the native
     * block calculation in calcBlock.
     */
    private int flagSound;

    /**
     * Stays -1 until setPinLength succeeds with the max flag. The four-argument calcPinBlock
     * rejects a negative value, so that call must come first.
     */
    private int MaxpinLength = -1;

    /**
     * Stays -1 until setPinLength succeeds with the min flag. The four-argument calcPinBlock then
     * returns PINPAD_MIN_LENGTH_ERROR.
     */
    private int MinpinLength = -1;

    /**
     * Digit count last reported by the keys or cancel callback of startPinInput. It is reset to 0
     * at each start, and confirm reads it to tell the listener whether the entry was empty.
     */
    private int currectPwd = 0;

    /**
     * Listener used by the four-argument calcPinBlock. It stays null until setPinblockCallback
     * receives a non-null value.
     */
    private CUPPinInputListen PinCallback = null;

    /**
     * Stays null when the no-argument constructor is used. In that case the four-argument
     * calcPinBlock returns -101, toasts are skipped, and startPinInput without a context builds no
     * view.
     */
    private Context context;

    /**
     * View from the last startPinInput that built one without error. stopPinInput cancels it only
     * while it is showing.
     */
    private PasswordView ICBCpasswordView;

    /**
     * Overwritten by many failure paths and never cleared on success, so a stale message can
     * outlive the call that set it.
     */
    private String strLastError = "there is no error before";


    /**
     * Each Pinpad creates its own PosManager through the factory. validatePasswordAB alone calls
     * create() again instead of using this field.
     */
    private PosManager mPosManager = PosManager.create();


    /**
     * Keeps the context used for PasswordView and toasts. Only code in the same package or in
     * subclasses can construct a Pinpad.
     */
    protected Pinpad(Context context) {
        this.context = context;
    }

    /**
     * Leaves context null, which disables every path that needs a view.
     */
    protected Pinpad() {

    }

    /** 打开PIN密码键盘
     * @return int
     */
    public int open() {
        // Returns the native code unchanged, where 1 means success. startPinInput does its own
        // close and open, so it does not depend on this call.
        return mPosManager.pinpadOpen();
    }


    /**
     * @param winId
     * @return int
     */
    private int init(int winId) {
        // Forwards the window id unchanged and returns the native result.
        return mPosManager.pinpadInit(winId);
    }

    /**
     * @param lineNo
     * @param where
     * @param mode
     * @return int
     */
    @Deprecated
    private int showText(int lineNo, byte[] where, int mode) {
        // Takes the length from where itself, so where must not be null.
        return mPosManager.pinpadShowText(lineNo, where, where.length, mode);
    }


    /**
     * Checks run in order: keyId 1 to 100, key length exactly 16 or 24, check value non-null and
     * at most 4 bytes (an empty one passes). Example: keyId 5 with a 16-byte key and a 4-byte
     * check value reaches the native call with length 16. Only a native result of 1 returns true;
     * every failure returns false and sets strLastError.
     */
    public boolean loadMainKey(int keyId, byte[] keyValue, byte[] checkValue) {
        if (keyId < 1 || keyId > 100) {
            strLastError = "loadMainKey:" + "keyId is not in 1-100";
            return false;
        }

        if (keyValue == null || !(keyValue.length == 24 || keyValue.length == 16)) {
            strLastError = "loadMainKey:" + "key is null or key.lenght not in{16,24}";
            return false;
        }
        if (checkValue == null || checkValue.length > 4) {
            strLastError = "loadMainKey:" + "checkValue is null or checkValue.lenght over 4";
            return false;
        }
        // The check value comes before the key in the argument list, and the length is taken from
        // keyValue.
        int ret = mPosManager.ICBCpinpadInjectMasterKey(keyId, checkValue, keyValue, keyValue.length);
        Log.d("ICBCpinpadInjectTMK", "ret" + ret);
        if (ret == 1) {
            return true;
        } else if (ret == -36877) {
            strLastError = "loadMainKey:" + "没有切换到工作模式";
        } else {
            strLastError = "loadMainKey:" + "通用错误码：" + ret;
        }
        return false;
    }

    /**
     * Same key and check-value rules as loadMainKey, plus a tekId check over 1 to 100 that runs
     * first. Failure messages carry the loadEncryptMainKey prefix.
     */
    public boolean loadEncryptMainKey(int tekId, int keyId, byte[] keyValue, byte[] checkValue) {
        if (tekId < 1 || tekId > 100) {
            strLastError = "loadEncryptMainKey:" + "tekId is not in 1-100";
            return false;
        }
        if (keyId < 1 || keyId > 100) {
            strLastError = "loadEncryptMainKey:" + "keyId is not in 1-100";
            return false;
        }
        if (keyValue == null || !(keyValue.length == 24 || keyValue.length == 16)) {
            strLastError = "loadEncryptMainKey:" + "key is null or key.lenght not in{16,24}";
            return false;
        }
        if (checkValue == null || checkValue.length > 4) {
            strLastError = "loadEncryptMainKey:" + "checkValue is null or checkValue.lenght over 4";
            return false;
        }
        int ret = mPosManager.ICBCpinpadInjectEncryptMasterKey(tekId, keyId, checkValue, keyValue, keyValue.length);
        Log.d("ICBCInjectEncryptTMK", "ret" + ret);
        if (ret == 1) {
            return true;
        } else if (ret == -36877) {
            strLastError = "loadEncryptMainKey:" + "没有切换到工作模式";
        } else {
            strLastError = "loadEncryptMainKey:" + "通用错误码：" + ret;
        }
        return false;
    }

    /**
     * Same checks as loadMainKey, but every native code other than 1 is reported as a generic
     * error; there is no work-mode message here.
     */
    public boolean loadTEK(int keyId, byte[] keyValue, byte[] checkValue) {
        if (keyId < 1 || keyId > 100) {
            strLastError = "loadTEK:" + "keyId is not in 1-100";
            return false;
        }
        if (keyValue == null || !(keyValue.length == 24 || keyValue.length == 16)) {
            strLastError = "loadTEK:" + "key is null or key.lenght not in{16,24}";
            return false;
        }
        if (checkValue == null || checkValue.length > 4) {
            strLastError = "loadTEK:" + "checkValue is null or checkValue.lenght over 4";
            return false;
        }
        int ret = mPosManager.ICBCpinpadInjectTEK(keyId, checkValue, keyValue, keyValue.length);
        Log.d("ICBCpinpadInjectTEK", "ret" + ret);
        if (ret == 1) {
            return true;
        } else {
            strLastError = "loadTEK:" + "通用错误码：" + ret;
        }
        return false;
    }

    /**
     * Here keyId selects a category in 1 to 3 (the error text calls it keyType), while mk and wk
     * are indices in 1 to 100. The result is a boxed Boolean, which Java autoboxes from the true
     * and false literals.
     */
    public Boolean loadWorkKey(int keyId, int mk, int wk, byte[] keyValue, byte[] checkValue) {
        if (keyId < 1 || keyId > 3) {
            strLastError = "loadWorkKey:" + "keyType is not in 1-3";
            return false;
        }
        if (mk < 1 || mk > 100) {
            strLastError = "loadWorkKey:" + "mkId is not in 1-100";
            return false;
        }
        if (wk < 1 || wk > 100) {
            strLastError = "loadWorkKey:" + "wkId is not in 1-100";
            return false;
        }
        if (keyValue == null || !(keyValue.length == 24 || keyValue.length == 16)) {
            strLastError = "loadWorkKey:" + "key is null or key.lenght not in{16,24}";
            return false;
        }
        if (checkValue == null || checkValue.length > 4) {
            strLastError = "loadWorkKey:" + "checkValue is null or checkValue.lenght over 4";
            return false;
        }
        int ret = mPosManager.ICBCpinpadInjectTWK(keyId, mk, wk, checkValue, keyValue, keyValue.length);
        Log.d("ICBCpinpadInjectTWK", "ret" + ret);
        if (ret == 1) {
            return true;
        } else if (ret == -36877) {
            strLastError = "loadWorkKey:" + "没有切换到工作模式";
        } else {
            strLastError = "loadWorkKey:" + "通用错误码：" + ret;
        }
        return false;
    }
    /**
     * Returns 1 when the key exists, -1 when the native call returns -4501, and -2 for bad
     * arguments or any other native code. The -1 case leaves strLastError untouched, while every
     * -2 case sets it.
     */
    public int isKeyExist(int keyType, int keyId) {
        if (keyType < 0 || keyType > 3) {
            strLastError = "isKeyExist:" + "keyType is error";
            return -2;
        }
        if (keyId < 1 || keyId > 65535) {
            strLastError = "isKeyExist:" + "keyId is not in 1-100";
            return -2;
        }
        int ret = mPosManager.ICBCpinpadExistKey(keyType, keyId);
        Log.d("ICBCpinpadExistKey", "ret" + ret);
        if (ret == 1) {
            return 1;
        } else if (ret == -4501) {
            return -1;
        } else if (ret == -4615) {
            strLastError = "isKeyExist:" + "密钥类型错误";
            return -2;
        } else if (ret == -4520) {
            strLastError = "isKeyExist:" + "设备触发";
            return -2;
        } else if (ret == -36877) {
            strLastError = "isKeyExist:" + "没有切换到工作模式";
            return -2;
        } else {
            strLastError = "isKeyExist:" + "通用错误码：" + ret;
        }
        return -2;


    }

    /**
     * Every failed check returns -101: null arrays, input longer than 1024 bytes or not a multiple
     * of 8, or output not the same length as input. An empty input passes these checks.
     */
    public int DESandTDES(short opt, byte[] input, byte len, byte[] output) {
        if (input == null || output == null) {
            return -101;
        }
        if (input.length > 1024 || input.length % 8 != 0) {
            return -101;
        }
        if (input.length != output.length) {
            return -101;
        }
        // Encodes the input length as two bytes, low byte first. Example: 264 bytes becomes {0x08,
        // 0x01}. The len argument is forwarded separately and unchanged.
        byte[] pszInputLen = new byte[] {(byte) (input.length & 0xFF), (byte) (input.length >> 8 & 0xFF)};
        return mPosManager.pedDESandTDES(opt, input, pszInputLen, len, output);
    }

    /**
     * Limits: pan at most 256 bytes, num at most 4, expoData at most 8, output at least 2. Any
     * null array or failed limit returns -101.
     */
    public int OffLineEncPin(byte pinMode, byte format, int save,  byte[] pan,
                             byte[] num,  int emvMode_encAlg, byte keyType,
                             byte[]expoData,  byte opt, byte[] output) {
        if (pan == null || num == null ||  expoData == null  || output == null) {
            return -101;
        }
        if (pan.length > 256 || num.length > 4 ||  expoData.length > 8 ||  output.length < 2) {
            return -101;
        }
        // The single format byte is widened to a two-byte field whose second byte is 0. A
        // zero-filled 4-byte parameter buffer is created on every call.
        byte[] emvFormat = new byte[2];
        emvFormat[0] = format;
        emvFormat[1] = 0x00;
        byte[] paramBuf = new byte[4];
        return mPosManager.pedOffLineEncPin(pinMode,  emvFormat,save,pan,num,emvMode_encAlg,keyType,expoData,opt,paramBuf,output);
    }

    /**
     * Builds the same two-byte format field and fresh 4-byte parameter buffer as OffLineEncPin.
     * The only check is that output is non-null and at least 2 bytes long.
     */
    public int OffLinePlainPin(byte pinMode,  byte format, byte opt,byte[] output){
        if(output == null ) {
            return -101;
        }

        if(output.length < 2) {
            return -101;
        }

        byte[] emvFormat = new byte[2];
        emvFormat[0] = format;
        emvFormat[1] = 0x00;
        byte[] paramBuf = new byte[4];
        return mPosManager.pedOffLinePlainPin(pinMode, emvFormat,opt,paramBuf,output);
    }

    public int calcDesDukpt(byte dukpt, byte mode, byte[] ksn, byte[] indata, byte indataLen, byte[] inkey, byte[] outdata) {
        if (ksn == null || indata == null || inkey == null || outdata == null) {
            return -101;
        }
        // Requires ksn exactly 8 bytes, indata at most 255, inkey the same length as indata, and
        // outdata at least 10. Anything else returns -101.
        if (ksn.length != 8 || indata.length > 255 || inkey.length != indata.length || outdata.length < 10) {
            return -101;
        }
        // Takes the low byte of the length, so 255 becomes the signed byte -1. This derived value
        // is sent alongside the caller's own indataLen, which is not checked against it.
        byte indata_len = (byte) (indata.length &0xFF);
        return mPosManager.pedcalcDesDukpt(dukpt, mode, ksn, indata_len, indata, indataLen, inkey, outdata);
    }

    /**
     * Only nulls are rejected. Array sizes, keyIndex and mode go to the native call unchecked.
     */
    public int calcSym(short keyIndex, byte mode, byte[] inData, byte opt, byte[] outData) {
        if (inData == null || outData == null) {
            return -101;
        }
        return mPosManager.pedCalcSym(keyIndex, mode, inData, opt, outData);
    }

    /**
     * Forwards unchanged with no argument checks, as do erase and eraseKey below.
     */
    public int dukptIncKSN(byte groupIndex) {
        return mPosManager.pedDukptIncKSN(groupIndex);
    }

    public int erase() {
        return mPosManager.pedErase();
    }

    public int eraseKey(byte keyType, short keyIndex) {
        return mPosManager.pedEraseOneKey(keyType, keyIndex);
    }

    public int getDukptKSN(byte groupIndex, byte[] ksn) {
        if (ksn == null) {
            return -101;
        }
        // Only a null ksn is rejected; the native call sees the caller's array at whatever size it
        // has.
        return mPosManager.pedGetDukptKSN(groupIndex, ksn);
    }

    public int getKcv(byte keyType, short keyIndex, byte[] kcv) {
        // The kcv buffer must be exactly 128 bytes, not merely at least 128.
        if (kcv == null || kcv.length != 128) {
            return -101;
        }
        return mPosManager.pedGetKcv(keyType, keyIndex, kcv);
    }

    public int getMAC(short keyIndex, byte[] data, short dataLen, byte mode, byte[] mac) {
        // Requires data at most 1032 bytes and mac at least 8.
        if (data == null || mac == null || data.length > 1032 || mac.length < 8) {
            return -101;
        }
        // The length sent is the caller's dataLen, not data.length, encoded low byte first.
        // Example: 520 becomes {0x08, 0x02}.
        byte[] pszDataLen = new byte[] {(byte) (dataLen & 0xFF), (byte) (dataLen >> 8 & 0xFF)};
        return mPosManager.pedCalcMAC(keyIndex, data, pszDataLen, mode, mac);
    }

    public int getMacDukpt(byte groupIndex, byte[] data, byte mode, byte[] mac, byte[] ksn) {
        // Requires data at most 255 bytes, mac at least 8 and ksn at least 10. The derived data
        // length is the low byte of data.length.
        if (data == null || mac == null || ksn == null || data.length > 255 || mac.length < 8 || ksn.length < 10) {
            return -101;
        }
        byte data_len = (byte) (data.length & 0xFF);
        return mPosManager.pedGetMacDukpt(groupIndex, data, data_len, mode, mac, ksn);
    }

    @Deprecated
    public int getPinBlock(short keyIndex, byte expectPinLen, byte[] pan, byte mode, byte[] pinBlock) {
        if (pan == null || pinBlock == null) {
            return -101;
        }
        if (pan.length > 25) {
            return -101;
        }
        // Copies pan into a zero-filled 25-byte buffer. Example: a 19-byte pan reaches the native
        // call followed by six zero bytes.
        byte[] tmpPan = new byte[25];
        System.arraycopy(pan, 0, tmpPan, 0, pan.length);
        byte[] paramBuf = new byte[4];
        return mPosManager.pedGetPinBlock(keyIndex, expectPinLen, tmpPan, mode, paramBuf, pinBlock);
    }

    @Deprecated
    public int getPinBlockRsa(byte keyIndex, byte expectPinLen, byte[] data, byte mode, byte[] pinBlock) {
        if (data == null || pinBlock == null) {
            return -101;
        }
        // pinBlock must be at least 8 bytes. data has no size limit here.
        if (pinBlock.length < 8) {
            return -101;
        }
        byte[] paramBuf = new byte[4];
        return mPosManager.pedGetPinBlockRsa(keyIndex, expectPinLen, data, mode, paramBuf, pinBlock);
    }

    @Deprecated
    public int getPinDukpt(byte groupIndex, byte expectPinLen, byte[] pan, byte mode, byte[] pinBlock, byte[] ksn) {
        if (pan == null || pinBlock == null || ksn == null) {
            return -101;
        }
        // The expected PIN length goes in a two-byte field whose second byte is 0. pan must be at
        // most 25 bytes, because arraycopy into the 25-byte buffer throws for anything longer.
        byte[] pinLen = new byte[2];
        pinLen[0] = expectPinLen;
        pinLen[1] = 0x00;
        byte[] tmpPan = new byte[25];
        System.arraycopy(pan, 0, tmpPan, 0, pan.length);
        byte[] paramBuf = new byte[4];
        return mPosManager.pedGetPinDukpt(groupIndex, pinLen, tmpPan, mode, paramBuf, pinBlock, ksn);
    }

    /**
     * pinBlock must be exactly 8 bytes and ksn exactly 10. Both strings must be non-empty, and pan
     * must be at most 24 characters.
     */
    public int getPinDukptEx(byte groupIndex, byte mode, String expectPinLen, String pan, byte[] pinBlock, byte[] ksn) {
        if (expectPinLen == null || pan == null || pinBlock == null || ksn == null
                || expectPinLen.length() == 0 || pan.length() == 0 || pan.length() > 24
                || pinBlock.length != 8 || ksn.length != 10) {
            return -101;
        }
        // The count is the number of characters, and each character becomes one byte through
        // string2ByteArray. Example: "46" gives count 2 and bytes {0x34, 0x36}.
        byte pinLenCount = (byte) expectPinLen.length();
        byte[] pinLenData = string2ByteArray(expectPinLen);
        if (pinLenData == null) {
            return -101;
        }
        byte[] panData = string2ByteArray(pan);
        if (panData == null) {
            return -101;
        }
        // The 24-byte buffer is zero-padded after the pan bytes. The earlier length check keeps
        // the copy inside it.
        byte[] tmpPan = new byte[24];
        System.arraycopy(panData, 0, tmpPan, 0, panData.length);
        return mPosManager.pedGetPinDukptEx(groupIndex, mode, pinLenCount, pinLenData, tmpPan, pinBlock, ksn);
    }

    /** 获取明文PIN，长度须在7-13之间，否则返回空
     * @return byte[]
     */
    @Deprecated
    public byte[] getPlainPIN() {
        // Reads into a 20-byte buffer and copies out only as many bytes as outLen gives, and only
        // when that is 7 to 13. Any other native result returns null.
        byte[] out = new byte[20];
        Integer outLen = new Integer(0);
        if (mPosManager.pedGetPlainPIN(out, outLen) == 1 && outLen.intValue() > 6 && outLen.intValue() < 14) {
            byte[] result = new byte[outLen.intValue()];
            System.arraycopy(out, 0, result, 0, outLen);
            return result;
        }
        return null;
    }

    public int getVer(byte[] ver) {
        if (ver == null) {
            return -101;
        }
        // ver must be non-null and at least 16 bytes long, otherwise -101.
        if (ver.length < 16) {
            return -101;
        }
        return mPosManager.pedGetVer(ver);
    }

    public int setKeyTag(byte[] tag) {
        if (tag == null) {
            return -101;
        }
        // The tag must be exactly 8 bytes.
        if (tag.length != 8) {
            return -101;
        }
        return mPosManager.pedSetKeyTag(tag);
    }


    /** 给PIN键盘下载用户密钥
     * @param keyData
     * @return int
     */
    @Deprecated
    public int injectTMKorTWK(byte[] keyData){
        // keyData is dereferenced here for logging, so a null argument throws NullPointerException
        // before the native call.
        Log.d("keyData.length", "" + keyData.length);
        return mPosManager.pinpadInjectTMKorTWK(keyData,keyData.length);
    }

    /** 计算数据的MAC
     *
     * @param sourceData
     * @param mode_flag
     * @param MACBlock
     * @return int
     */
    @Deprecated
    public int calcMAC(byte[] sourceData, int mode_flag, byte[] MACBlock) {
        // Returns PINPAD_SELECT_KEY_PARAMETER_ERROR for null buffers or for a selection not set by
        // selectKey. Returns PINPAD_PUBLIC_ERROR for source data over 1024 bytes, a mode_flag
        // other than 0 or 1, or a MAC buffer under 8 bytes. MasterKeyID must be 1 to 10, a
        // narrower range than loadMainKey allows.
        if (MACBlock == null || sourceData == null)
            return PINPAD_SELECT_KEY_PARAMETER_ERROR;

        if (TypeOfMasterKey < 0 || TypeOfMasterKey > 4
                || MasterKeyID < 1 || MasterKeyID > 10
                || UserKeyID < 1 || UserKeyID > 100
                || Algorith < ALGORITH_DES || Algorith > ALGORITH_3DES
                )
            return PINPAD_SELECT_KEY_PARAMETER_ERROR;

        if (sourceData.length > 1024 || mode_flag < 0 || mode_flag > 1 ||
                MACBlock.length < 8) {
            return PINPAD_PUBLIC_ERROR;
        }
        return mPosManager.pinpadCalcMac(sourceData, sourceData.length, mode_flag, MACBlock, MACBlock.length, TypeOfMasterKey, MasterKeyID, UserKeyID, Algorith);

    }

    /** 用selectKey选定的密钥加密数据
     * @param sourceData
     * @param cipherData
     * @return int
     */
    @Deprecated
    public int encryptString(byte[] sourceData, byte[] cipherData) {
        // A cipher buffer shorter than the source returns the select-key code, not a length code.
        // The order of checks matters: 1032 bytes returns the over-length code before the
        // multiple-of-8 check runs. An empty array returns the not-a-multiple-of-8 code, while
        // 1016 bytes passes.
        if (cipherData == null || sourceData == null || cipherData.length < sourceData.length)
            return PINPAD_SELECT_KEY_PARAMETER_ERROR;
        if (TypeOfMasterKey < 0 || TypeOfMasterKey > 4
                || MasterKeyID < 1 || MasterKeyID > 10
                || UserKeyID < 1 || UserKeyID > 100
                || Algorith < ALGORITH_DES || Algorith > ALGORITH_3DES) {
            return PINPAD_SELECT_KEY_PARAMETER_ERROR;
        }
        if (sourceData.length > 1024 ) {
            return PINPAD_ENCRYPT_STRING_PARAMETER_OVER_ERROR;
        }
        if (sourceData.length % 8 != 0 || sourceData.length == 0) {
            return PINPAD_ENCRYPT_STRING_PARAMETER_NO_8_DOUBLE_ERROR;
        }
        // The four selected-key fields stored by selectKey go to the native call along with a
        // fresh Integer.
        return mPosManager.pinpadEncryptString(sourceData, sourceData.length, cipherData, new Integer("0"), TypeOfMasterKey, MasterKeyID, UserKeyID, Algorith);

    }

    /**
     * ICBC标准接口，加密磁道
     * @param encryMode
     * @param tekId
     * @param data
     * @return 失败返回空
     */
    public byte[] encryptTrackData(int encryMode, int tekId, byte[] data) {
        // encryMode must be 0 or 1, tekId 1 to 100, and data non-empty, at most 1024 bytes and a
        // multiple of 8. Every failure returns null with a message.
        if (encryMode < 0 || encryMode > 1) {
            strLastError = "encryptTrackData:" + "mode is not in 0-1";
            return null;
        }
        if (tekId < 1 || tekId > 100) {
            strLastError = "encryptTrackData:" + "keyId is not in 1-100";
            return null;
        }
        if (data == null || data.length > 1024 || data.length % 8 != 0 || data.length == 0) {
            strLastError = "encryptTrackData:" + "track is null or data.length over 1024 or is not 8 times";
            return null;
        }
        // Reads into a 1024-byte scratch buffer, then returns a copy trimmed to
        // outData_len.intValue() bytes.
        byte[] out = new byte[1024];
        Integer outData_len = new Integer("0");
        int ret = mPosManager.ICBCpinpadEncryptTrackData(encryMode, tekId, data, data.length, out, outData_len);
        Log.d("encryptTrackData", "ret" + ret);
        if (ret == 1) {
            byte[] result = new byte[outData_len.intValue()];
            System.arraycopy(out, 0, result, 0, outData_len);
            return result;
        } else if (ret == -36877) {
            strLastError = "encryptTrackData:" + "没有切换到工作模式";
            return null;
        } else {
            strLastError = "encryptTrackData:" + "通用错误码：" + ret;
            return null;
        }
    }

    /**
     * ICBC标准接口，计算MAC
     * @param keyId
     * @param data
     * @return 失败返回空
     */
    public byte[] calcMAC(int keyId, byte[] data) {
        // Returns the 8-byte buffer filled by the native call. An empty data array passes the
        // checks; only null or more than 1024 bytes is rejected.
        if (keyId < 1 || keyId > 100) {
            strLastError = "calcMAC:" + "keyId is not in 1-100";
            return null;
        }
        if (data == null || data.length > 1024) {
            strLastError = "calcMAC:" + "data is null or data.length over 1024";
            return null;
        }
        byte[] out = new byte[8];
        int ret = mPosManager.ICBCpinpadCalcMAC(keyId, data, data.length, out);
        Log.d("ICBCpinpadCalcMAC", "ret" + ret);
        if (ret == 1) {
            return out;
        } else if (ret == -36877) {
            strLastError = "calcMAC:" + "没有切换到工作模式";
            return null;
        } else {
            strLastError = "calcMAC:" + "通用错误码：" + ret;
            return null;
        }

    }

    /** 切换到PIN键盘的工作模式
     * @return boolean
     */
    @Deprecated
    private boolean switchToWorkMode() {
        // Returns true only for native result 1, and records every other code as a generic error.
        int ret = mPosManager.ICBCpinpadSwitchToWorkMode();
        if (ret == 1) {
            return true;
        } else {
            strLastError = "switchToWorkMode:" + "通用错误码：" + ret;
            return false;
        }

    }

    /** 切换到PIN键盘的正常模式
     * @return boolean
     */
    @Deprecated
    private boolean format(){
        boolean bFlag = false;
        // 判断是否在主线程中执行，如果主线程则直接返回
        if (Looper.myLooper() == Looper.getMainLooper()) {
            strLastError = "format:" + "is not allowed running in Main Thread";
            return bFlag;
        }
        int ret = mPosManager.ICBCpinpadFormat();
        if (ret == 1) {
            bFlag=true;
        } else if (ret == -36877) {
            strLastError = "format:" + "没有切换到工作模式";
        } else {
            strLastError = "format:" + "通用错误码：" + ret;
        }
        return  bFlag;
    }


    /**
     * 设置超时和PIN长度后显示密码面板，通过setPinblockCallback设置的回调返回结果。
     * @param pAccNo
     * @param pinBlock
     * @param timeOut
     * @param voice
     * @return int
     */
    @Deprecated
    public int calcPinBlock(byte[] pAccNo, byte[] pinBlock, int timeOut, int voice) {
        // Rejects a null card number or PIN buffer, a voice value other than 0 or 1, and card
        // numbers that are empty or longer than 25 bytes, all with PINPAD_PUBLIC_ERROR.
        if (pAccNo == null  || voice < 0 || voice > 1 || pinBlock == null) {
            return PINPAD_PUBLIC_ERROR;
        }
        if (pAccNo.length > 25 || pAccNo.length < 1) {
            return PINPAD_PUBLIC_ERROR;
        } else {// pin块生成
            //初始化密码键盘
            int retval = mPosManager.pinpadSetAllTimeout(timeOut);
            if (retval != 1) {
                Log.d("pinpadSetAllTimeout", "ret:" + retval);
                return retval;
            }
            retval = mPosManager.pinpadSetSpaceTimeout(60000);

            if (retval != 1) {
                Log.d("pinpadSetSpaceTimeout", "ret:" + retval);
                return retval;
            }
            // Max must be 0 to 12 and not below Min, and Min must be 0 to 12. Because both start
            // at -1, both setPinLength calls must succeed first. Example: Max 6 with Min still -1
            // passes this check and fails the next one.
            if (MaxpinLength < 0 || MaxpinLength > 12 || MaxpinLength < MinpinLength) {
                return PINPAD_MAX_LENGTH_ERROR;
            }
            if (MinpinLength < 0 || MinpinLength > 12) {
                return PINPAD_MIN_LENGTH_ERROR;
            }
            if (PinCallback == null) {
                return PINPAD_CALLBACK_NULL;//回调函数为空
            }

            // The callback forwards keys, cancel and exit to PinCallback. confirm computes the
            // block through calcBlock into a fresh 16-byte array and hands both the native result
            // and that array to PinCallback.confirm.
            PasswordView.OnPasswordInputFinish inputfish = new PasswordView.OnPasswordInputFinish() {

                @Override
                public void seError() {

                }

                @Override
                public void loseFouce() {

                }

                @Override
                public void keys(int celn) {//密码键盘的个数
                    PinCallback.keys(celn);
                }

                @Override
                public void endInputFail() {

                }

                @Override
                public void cancel(int errcode) {
                    PinCallback.cancel(errcode);
                }

                @Override
                public void confirm() {
                    byte[] pinBlock = new byte[16];
                    int ret = calcBlock(pinBlock);
                    PinCallback.confirm(ret,pinBlock);
                }


                @Override
                public void exit() {
                    PinCallback.exit();
                }

                @Override
                public void interceptEvent() {

                }

                @Override
                public void initError(int errorfrom, int errorcode) {
                    // Shows the error type and code as a long toast, but only when a context
                    // exists. Nothing is sent back to PinCallback.
                    String errinfo = "错误类型:" + errorfrom + "错误码:" + errorcode + "请返回";

                    if(context != null){
                        Toast.makeText(context,errinfo,Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void timeout() {
                    if(context != null){
                        Toast.makeText(context,"密码键盘使用超时",Toast.LENGTH_LONG).show();
                    }

                }

            };
            // Builds the view with MaxpinLength digits and no title. If the view reports an error,
            // its ret value is returned. Card number and voice flag are stored only after the view
            // reports no error.
            if(context != null){
                PasswordView ps = new PasswordView(context, MaxpinLength, inputfish,null);
                if (ps.isNoError == false) {
                    return ps.ret;
                }
            }else {
                return -101;
            }
            ASCIICardNumber = pAccNo;
            pinBlockBuffer = pinBlock;
            flagSound = voice;

            return 1;
        }
    }

    @Deprecated
    public int calcPinBlock(byte[] pAccNo, byte[] pinBlock, int voice) {
        // Synchronous form: the buffer must be at least 16 bytes. The key selection stored by
        // selectKey goes straight to the native block calculation.
        if (pAccNo == null || pinBlock == null || pinBlock.length < 16) {
            return PINPAD_PUBLIC_ERROR;
        }
        return mPosManager.pinpadCalcPinBlock(pAccNo, pAccNo.length, pinBlock, pinBlock.length, UserKeyID, voice, TypeOfMasterKey, MasterKeyID, Algorith);
    }



    public void stopPinInput() {
        // Cancels the view only while it is showing and records a message otherwise. The pinpad is
        // closed in every case.
        if (ICBCpasswordView != null) {
            if (!ICBCpasswordView.isShowing()) {
                strLastError = "stopPinInput:" + "startPinInput is not success before";
            } else {
                ICBCpasswordView.cancel();
            }
        } else {
            strLastError = "stopPinInput:" + "startPinInput is not success before";
        }
        mPosManager.pinpadClose();
    }

    /** 关闭密码键盘
     * @return int
     */
    public int close() {
        // Clears the selection so selectKey must run again before calcMAC, encryptString or
        // calcPinBlock accept a request. PIN lengths and the callback are kept.
        TypeOfMasterKey = -1;
        MasterKeyID = -1;
        UserKeyID = -1;
        Algorith = -1;
        return mPosManager.pinpadClose();
    }

    /** PinPad.CUPPinInputListen 回调用方法
     * @param pinblock
     * @return int
     */
    @Deprecated
    private int calcBlock(byte[] pinblock) {
        // Reads ASCIICardNumber, UserKeyID, flagSound and the selected key fields stored earlier.
        // The output length comes from the caller's buffer.
        return mPosManager.pinpadCalcPinBlock(ASCIICardNumber, ASCIICardNumber.length, pinblock, pinblock.length, UserKeyID, flagSound, TypeOfMasterKey, MasterKeyID, Algorith);
    }


    /*String or char byte convert*/
    private byte[] string2ByteArray(String string) {
        // Keeps only the low 8 bits of each char. Example: 'A' (0x41) gives 0x41, and U+0141 also
        // gives 0x41. Null or empty input returns null.
        if (string == null || string.length() == 0)
            return null;
        else {
            byte[] bData = new byte[string.length()];
            for (int i = 0; i < string.length(); i++) {
                bData[i] = (byte) string.charAt(i);
            }
            return bData;
        }
    }


    @Deprecated
    private int ICBCClaculteBlock(byte[] pinblock) {
        int iRet;
        Log.d("ICBCClaculteBlock", "" + UserKeyID);
        // Uses the key id and card number stored by startPinInput. Every result overwrites
        // strLastError, including 1, so callers must test the returned value, where 1 means the
        // block was produced.
        iRet  = mPosManager.ICBCpinpadCalcBlock(UserKeyID, ASCIICardNumber, ASCIICardNumber.length, pinblock);
        int ret;
        if(iRet == -36877){
            strLastError = "startPinInput:没有切换到工作模式";
            ret = iRet;
        }else {
            strLastError = "startPinInput:计算Block错误码" + iRet;
            ret = iRet;
        }
        return ret;
    }


    /**
     * pin接口之开始输入PIN，使用构造时传入的context
     * @param keyId
     * @param pinParam
     * @param pinInputListetn
     */
    @Deprecated
    public void startPinInput(int keyId, Bundle pinParam, PinInputListetn pinInputListetn) {
        // Uses the constructor's context. If that is null, the device is still closed, reopened
        // and configured before the overload returns without a view.
        startPinInput(keyId, pinParam, pinInputListetn, context);
    }

    /**
     * pin接口之开始输入PIN
     * @param keyId
     * @param pinParam
     * @param pinInputListetn
     * @param ctx
     */
    @Deprecated
    public void startPinInput(int keyId, Bundle pinParam, final PinInputListetn pinInputListetn, Context ctx) {
        // Returns nothing; a failure shows only through strLastError, so callers must read
        // getLastError. A null Bundle is the only check made before reading its keys.
        if(pinParam == null) {
            strLastError = "startPinInput:" + "Bundle param is null";
            return;
        }
        final PinInputListetn listen = pinInputListetn;
        pinParam.getBoolean("isOnline", false);
        final byte[] pan = pinParam.getByteArray("pan");
        // Missing keys fall back to -1 for pinlimit and timeout and to "startPinInput" for
        // pwdTitle.
        final int pinlengthForUI = pinParam.getInt("pinlimit", -1);
        final int pinlengthForJNI;
        final int timeout = pinParam.getInt("timeout",-1);
        final String pwdTitle = pinParam.getString("pwdTitle","startPinInput");
        if (keyId < 1 || keyId > 100) {
            strLastError = "startPinInput:" + "keyId is not in 1-100";
            return;
        }

        if(pan == null || pan.length < 0 || pan.length > 25){
            strLastError = "startPinInput:" + "number of card is error";
            return;
        } else if(pinlengthForUI != -1 && pinlengthForUI != 0 && (pinlengthForUI <6 || pinlengthForUI > 12)) {
            strLastError = "startPinInput:" + "pin length is no in{0,6,7,8,9,10,11,12}";
            return;
        } else {
            // Only -1 is replaced, with 6. A pinlimit of 0 goes to the device and to PasswordView
            // as 0.
            pinlengthForJNI = pinlengthForUI == -1? 6: pinlengthForUI;//如果没有选择，默认为6
            // The close-then-open pair makes each start begin from a freshly opened device. The
            // open must return 1.
            mPosManager.pinpadClose();
            if(mPosManager.pinpadOpen() != 1) {//输入PIN之前，必须进行pinpad的开门
                strLastError = "startPinInput:" + "pin open error";
                return;
            }
            //初始化密码键盘
            int retval;
            // Minimum (flag 0) and maximum (flag 1) both get the same value, so exactly that many
            // digits are expected.
            retval = mPosManager.pinpadSetPinLength(pinlengthForJNI, 0);
            if(retval != 1) {
                strLastError = "startPinInput:" + "pin set min pin length error";
                return;
            }
            retval = mPosManager.pinpadSetPinLength(pinlengthForJNI, 1);
            if(retval != 1) {
                strLastError = "startPinInput:" + "pin set max pin length error";
                return;
            }
            // A null listener is caught only after the device has been opened and its lengths set,
            // and the method leaves it open.
            if (listen == null) {
                strLastError = "startPinInput:" + "pin listen is null";
                return;
            }
            if (timeout < 0) {
                strLastError = "startPinInput:" + "pin timeout is can not less than zero ";
                return;
            } else {
                // The Bundle timeout is in seconds and is sent in milliseconds. Example: 30
                // becomes 30000. A timeout of 0 passes the check above. The inter-key timeout is
                // then fixed at 30000.
                retval = mPosManager.pinpadSetAllTimeout(timeout * 1000);//传下来的时间是秒
                if (retval != 1) {
                    Log.d("pinpadSetAllTimeout", "ret:" + retval);
                    strLastError = "startPinInput:" + "pin set timeout error";
                    return;
                }

                retval = mPosManager.pinpadSetSpaceTimeout(30000);
                if (retval != 1) {
                    Log.d("pinpadSetSpaceTimeout", "ret:" + retval);
                    strLastError = "startPinInput:" + "pin set space_timeout error";
                    return;
                }

            }
            // Reset so that a confirm with no key events counts as an empty entry.
            currectPwd = 0;
            PasswordView.OnPasswordInputFinish callback = new PasswordView.OnPasswordInputFinish() {

                @Override
                public void seError() {
                    // Error, focus-loss, init-error and timeout callbacks record a message and
                    // close the pinpad without notifying the listener. Only exit calls onCancel.
                    strLastError = "startPinInput:" + "密码键盘出现异常";
                    mPosManager.pinpadClose();
                }

                @Override
                public void keys(int count) {
                    // Both keys and cancel report the current digit count together with a fixed 10
                    // to onInput.
                    currectPwd = count;
                    pinInputListetn.onInput(currectPwd, 10);
                }

                @Override
                public void loseFouce() {
                    strLastError = "startPinInput:" + "密码键盘失去焦点，被迫退出";
                    mPosManager.pinpadClose();
                }

                @Override
                public void initError(int errorType, int errorCode) {
                    strLastError = "startPinInput:" +"pinpad init error,errorType:" + errorType + ",errorCode" + errorCode;
                    mPosManager.pinpadClose();
                }

                @Override
                public void endInputFail() {

                }

                @Override
                public void cancel(int count) {
                    currectPwd = count;
                    pinInputListetn.onInput(currectPwd, 10);
                }

                @Override
                public void timeout() {
                    strLastError = "startPinInput:" + "总时间超时";
                    mPosManager.pinpadClose();
                }

                @Override
                public void confirm() {
                    // The second argument to onConfirm is true when no digit was counted. The
                    // block is computed either way, and any native code other than 1 goes to
                    // onError instead.
                    boolean bPwdNotEmpty = true;
                    if(currectPwd <=0 ){
                        bPwdNotEmpty = false;
                    }
                    byte[] pinBlock = new byte[16];

                    int ret = ICBCClaculteBlock(pinBlock);
                    if(ret == 1){
                        pinInputListetn.onConfirm(pinBlock,!bPwdNotEmpty);
                    }else {
                        pinInputListetn.onError(ret);
                    }

                }

                @Override
                public void interceptEvent() {

                }

                @Override
                public void exit() {
                    pinInputListetn.onCancel();
                    mPosManager.pinpadClose();
                }
            };

            if(ctx != null) {
                // On success the card number and key id are stored for ICBCClaculteBlock. When the
                // view reports an error, the method returns without setting strLastError.
                ICBCpasswordView = new PasswordView(ctx, pinlengthForJNI, callback,pwdTitle);

                if (ICBCpasswordView.isNoError == false) {
                    return;
                } else {
                    ASCIICardNumber = pan;
                    UserKeyID = keyId;
                }
            }else {
                return;
            }

            return;
        }
    }

    //pin接口 ICBC标准

    /**
     * 计算PINBLOCK
     * @param keyId
     * @param pan
     * @return 失败返回空
     */
    public byte[] calcBlock(int keyId, byte[] pan) {

        // Stateless form: there is no keyId range check, it reads no stored fields, and any native
        // code other than 1 returns null.
        if (pan == null) {
            return null;
        }
        byte[] pinblock = new byte[16];
        if (mPosManager.ICBCpinpadCalcBlock(keyId, pan, pan.length, pinblock) == 1) {
            return pinblock;
        } else {
            return null;
        }
    }


    /** 获取密钥模块最近一次的错误信息
     * @return String
     */
    public String getLastError() {
        return strLastError;
    }

    /** 校验密码A
     * @param defaultpwd
     * @return int
     */
    @Deprecated
    public int verifyPasswordA(byte[] defaultpwd)
    {

        // Passes 1 for password A; verifyPasswordB passes 2 for password B. defaultpwd goes to the
        // native call without a null check.
        return mPosManager.pinpadVerifyPassword(1, defaultpwd);
    }

    /** 校验密码B
     * @param defaultpwd
     * @return
     */
    @Deprecated
    public int verifyPasswordB(byte[] defaultpwd)
    {
        return mPosManager.pinpadVerifyPassword(2, defaultpwd);
    }

    /** 更新密码A前认证密码A
     * @param password
     * @return int
     */
    @Deprecated
    public int verifyPasswordBeforeUpdateA(byte[] password) {
        // Objects.requireNonNull throws NullPointerException with this message for a null
        // password.
        Objects.requireNonNull(password, "password should not be a null pointer!");
        return mPosManager.pinpadVerifyPasswordBeforeUpdate(1, password);
    }

    /** 更新密码B前认证密码B
     * @param password
     * @return int
     */
    @Deprecated
    public int verifyPasswordBeforeUpdateB(byte[] password) {
        Objects.requireNonNull(password, "password should not be a null pointer!");
        return mPosManager.pinpadVerifyPasswordBeforeUpdate(2, password);
    }

    /** 更新密码A第一次
     * @param passwordA
     * @return int
     */
    @Deprecated
    public int updatePasswordA1(byte[] passwordA)
    {
        if(passwordA == null)
        {
            throw new NullPointerException("password should not be a null pointer!");
        }
        // The first argument picks password A (1) or B (2); the second is the entry step, 1 for
        // the first entry and 2 for the second.
        return mPosManager.pinpadUpdatePassword(1, 1, passwordA);
    }

    /** 更新密码A第二次
     * @param passwordA
     * @return int
     */
    @Deprecated
    public int updatePasswordA2(byte[] passwordA) {
        if (passwordA == null) {
            throw new NullPointerException("password and kcv should not be a null pointer!");
        }
        return mPosManager.pinpadUpdatePassword(1, 2, passwordA);
    }


    /** 更新密码B第一次
     * @param passwordB
     * @return int
     */
    @Deprecated
    public int updatePasswordB1(byte[] passwordB)
    {
        if(passwordB == null)
        {
            throw new NullPointerException("password should not be a null pointer!");
        }
        return mPosManager.pinpadUpdatePassword(2, 1, passwordB);
    }

    /** 更新密码B第二次
     * @param passwordB
     * @return int
     */
    @Deprecated
    public int updatePasswordB2(byte[] passwordB)
    {
        if(passwordB == null)
        {
            throw new NullPointerException("password should not be a null pointer!");
        }
        return mPosManager.pinpadUpdatePassword(2, 2, passwordB);
    }

    /** 验证密码A和密码B
     * @param passwordA
     * @param lengthA
     * @param passwordB
     * @param lengthB
     * @return int
     */
    @Deprecated
    public int validatePasswordAB(byte[] passwordA, int lengthA, byte[] passwordB, int lengthB)
    {
        if(passwordA == null || passwordB == null)
        {
            throw new IllegalArgumentException( "pwdA and PwdB should not be null");
        }
        // Uses a fresh PosManager from create() rather than mPosManager. The lengths are the
        // caller's values and are not checked against the arrays.
        return PosManager.create().pinpadValidatePasswordAB(passwordA, lengthA, passwordB, lengthB);
    }

    /** 注入首次TLK
     * @param pwd
     * @param kcvLength
     * @return int
     */
    @Deprecated
    public int injectFirstTLK(byte[] pwd, int kcvLength) {
        Objects.requireNonNull(pwd, "firstTLK should not be a null pointer!");
        // The first argument is 1 for the TLK methods and 2 for the TMK and TRK methods. The
        // second is 1 for a first part, 2 for a last part, and 0 for the argument-free injections.
        return mPosManager.pinpadInjectKey(1, 1, pwd, kcvLength,null);
    }

    /** 注入末次TLK
     * @param pwd
     * @param kcvLength
     * @param kcv
     * @return int
     */
    @Deprecated
    public int injectLastTLK(byte[] pwd, int kcvLength, byte[] kcv) {
        if(pwd == null){
            Objects.requireNonNull(kcv, "lastTLK and kcv should not be a null pointer!");
        }
        return mPosManager.pinpadInjectKey(1, 2, pwd, kcvLength,kcv);
    }

    /** 注入TLK
     * @return int
     */
    @Deprecated
    public int injectTLK(){
        // Sends null data, length 0 and a null check value with step 0.
        return mPosManager.pinpadInjectKey(1, 0,null,0,null);
    }

    /** 注入首次TMK
     * @param pwd
     * @param kcvLength
     * @return int
     */
    @Deprecated
    public int injectFirstTMK(byte[] pwd, int kcvLength) {
        Objects.requireNonNull(pwd, "firstTMK should not be a null pointer!");
       return mPosManager.pinpadInjectKey(2, 1, pwd, kcvLength,null);
    }

    /** 注入末次TMK
     * @param pwd
     * @param kcvLength
     * @param kcv
     * @return int
     */
    @Deprecated
    public int injectLastTMK(byte[] pwd, int kcvLength, byte[] kcv) {
        if(pwd == null){
            Objects.requireNonNull(kcv, "lastTMK and kcv should not be a null pointer!");
        }
        return mPosManager.pinpadInjectKey(2, 2, pwd, kcvLength,kcv);
    }

    /** 注入TRK
     * @return int
     */
    @Deprecated
    public int injectTRK(){
        return  mPosManager.pinpadInjectKey(2,0,null,0,null);
    }

    /** 更新用户密钥
     * @param MasterKeyId
     * @param userKeyId
     * @param userKey
     * @return int
     */
    public int updateUserKey(int MasterKeyId, int userKeyId, byte[] userKey)
    {
        //MasterKeyId 1-10，密钥Key不能超过24字节

        if(MasterKeyId < 1 || MasterKeyId > 10
                || userKeyId < 1 || userKeyId > 100 || userKey == null  || userKey.length > 24 ){
            // MasterKeyId must be 1 to 10 and userKeyId 1 to 100. The key may be empty but no
            // longer than 24 bytes.
            return PINPAD_PUBLIC_ERROR;
        }
        return mPosManager.pinpadUpdateUserKey(MasterKeyId, userKeyId, userKey, userKey.length);
    }


    /** 更新主密钥
     * @param masterKeyId
     * @param masterKey old master key
     * @param masterKey_new new master key
     * @return int
     */
    public int updateMasterKey(int masterKeyId, byte[] masterKey, byte[] masterKey_new)
    {
        // Old and new keys are compared by reference, so the same array passed twice is rejected
        // while two arrays with equal content are accepted. Each key is limited to 24 bytes.
        if(masterKeyId < 1 || masterKeyId > 10
                || masterKey == null || masterKey.length > 24 || masterKey == masterKey_new || masterKey_new.length > 24){
            return PINPAD_PUBLIC_ERROR;
        }
        return mPosManager.pinpadUpdateMasterKey(masterKeyId, masterKey, masterKey.length, masterKey_new, masterKey_new.length);


    }


    /** 选择加解密方式
     * @param TypeOfMasterKey
     * @param MasterKeyID
     * @param UserKeyID
     * @param Algorith
     * @return
     */
    @Deprecated
    public int selectKey(int TypeOfMasterKey, int MasterKeyID, int UserKeyID, int Algorith)
    {
        // All four values are checked before any is stored, so a failure leaves the earlier
        // selection intact. The literal -602 equals PINPAD_SELECT_KEY_PARAMETER_ERROR.
        if ((TypeOfMasterKey < 0 || TypeOfMasterKey > 4)
                || (MasterKeyID < 1 || MasterKeyID > 10)
                || (UserKeyID < 1 || UserKeyID > 100)
                || (Algorith < ALGORITH_DES || Algorith > ALGORITH_3DES)) {

            return -602;
        } else {
            this.TypeOfMasterKey = TypeOfMasterKey;
            this.MasterKeyID = MasterKeyID;
            this.UserKeyID = UserKeyID;
            this.Algorith = Algorith;
            return 1;
        }
    }


    /** 终止PIN输入
     * @return int
     */
    @Deprecated
    public int endInput() {
        return mPosManager.pinpadEndInput();
    }

    /** 设置输入密码的回调函数
     * @param callback
     * @return
     */
    @Deprecated
    public int setPinblockCallback(CUPPinInputListen callback) {
        // Returns PINPAD_CALLBACK_NULL for null and leaves any earlier callback in place.
        if (callback == null) {
            return PINPAD_CALLBACK_NULL;
        }
        PinCallback = callback;
        return 1;
    }

    /** 设置PIN键盘总超时时间
     * @param newTime
     * @return int
     */
    @Deprecated
    public int setAllTimeout(int newTime) {
        return mPosManager.pinpadSetAllTimeout(newTime);
    }

    /** 设置按键间隔超时时间
     * @param newTime
     * @return int
     */
    @Deprecated
    public int setSpaceTimeout(int newTime) {
        return mPosManager.pinpadSetSpaceTimeout(newTime);
    }

    /** 设置PIN密码长度
     * @param length
     * @param maxFlag
     * @return int
     */
    @Deprecated
    public int setPinLength(int length, int maxFlag) {
        // A flag other than 0 or 1 returns -600, and lengths outside 4 to 12 return the matching
        // length code. Example: length 3 with flag 1 returns PINPAD_MAX_LENGTH_ERROR.
        if (maxFlag < 0 || maxFlag > 1) return -600;
        if (maxFlag == MAX_PIN_LENGTH_FLAG && (length < 4 || length > 12)) {
            return PINPAD_MAX_LENGTH_ERROR;
        } else if (maxFlag == MIN_PIN_LENGTH_FLAG && (length < 4 || length > 12)) {
            return PINPAD_MIN_LENGTH_ERROR;
        }

        int ret = mPosManager.pinpadSetPinLength(length, maxFlag);
        // The stored length changes only when the native result is non-negative, so a failed call
        // keeps the earlier value.
        if (ret < 0) {
            return ret;
        } else {
            if (maxFlag == MAX_PIN_LENGTH_FLAG) {
                this.MaxpinLength = length;
            } else if (maxFlag == MIN_PIN_LENGTH_FLAG) {
                this.MinpinLength = length;
            }
        }
        return ret;
    }

    /** 设置PIN键盘布局并开始输入PIN密码
     * @param flag
     * @return int
     */
    @Deprecated
    public int setLayoutAndStartInput(byte flag) {
        return mPosManager.pinpadSetLayoutAndStartInput(flag);
    }

    /** 检查键盘输入缓冲区状态
     * @param buff
     * @return int
     */
    @Deprecated
    public int getInputStatus(byte[] buff) {
        // The status buffer must be exactly 9 bytes.
        if (buff == null || buff.length != 9) {
            return PINPAD_PUBLIC_ERROR;
        }
        return mPosManager.pinpadGetInputStatus(buff);
    }



    /** 启动PIN密码键盘开始输入
     * @param mode
     * @param keyMask_lengthMask
     * @return
     */
    @Deprecated
    public int startInput(int mode, byte[] keyMask_lengthMask) //输入模式, 输入限制掩码
    {
        // mode must be 0 or 1 and the mask exactly 16 bytes; anything else returns -600.
        if (mode < 0 || mode > 1) {
            return -600;
        }
        if (keyMask_lengthMask == null || keyMask_lengthMask.length != 16) {
            return -600;
        }
        return mPosManager.pinpadStartInput(mode, keyMask_lengthMask);
    }

    @Deprecated
    public int getNumberResource(byte[] soundBitmap)
    {

        // The bitmap must be exactly 10 bytes.
        if (soundBitmap == null || soundBitmap.length != 10) {
            return -600;
        }
        return mPosManager.pinpadGetNumberResource(soundBitmap);
    }

    //不支持，始终返回-101
    @Deprecated
    public int writeRSAKey(byte keyIndex, byte[] keyIn) {

        return -101;
    }
    //不支持，始终返回-101
    @Deprecated
    public int calcRSA(byte keyIndex, byte[] inData,byte[] tag, byte[] outData) {

        return -101;
    }

    @Deprecated
    protected int getResource(byte[] resource, Integer value) {
        // Forwards both arguments to the native call without checks.
        return mPosManager.pinpadGetResource(resource, value);
    }

    public int writeRSAKeyEx(int keyIndex, int nModBite, byte[] pModData, int nExpBite, byte[] pExpData, byte[] szPinKey ){
        // keyIndex must be 1 to 10, each declared length must equal its array's length, and
        // neither may exceed 256. szPinKey must be exactly 128 bytes.
        if(keyIndex < 1 || keyIndex > 10 || pModData == null || pExpData == null || szPinKey == null){
            return -101;
        }

        if(pModData.length != nModBite){
            return -101;

        }
        if(pExpData.length != nExpBite){
            return -101;
        }
        if(szPinKey.length != 128){
            return -101;
        }
        if(nModBite > 256 || nExpBite >256){
            return -101;
        }

        // Both parts are copied into zero-filled 512-byte buffers. Example: a 256-byte modulus and
        // a 3-byte exponent reach the native call followed by zeros, together with their true
        // lengths.
        byte[] tmpPModData = new byte[512];
        byte[] tmpPExpData = new byte[512];
        System.arraycopy(pModData,0,tmpPModData,0,pModData.length);
        System.arraycopy(pExpData,0,tmpPExpData,0,pExpData.length);


        return  mPosManager.pedWriteRSAKey(keyIndex,nModBite, tmpPModData, nExpBite,tmpPExpData, szPinKey);
    }
    public int calcRSAEx(int keyIndex, int nDataLen, byte[] pInData, byte[] pExpData, byte[] outData ){
        // keyIndex must be 1 to 10, nDataLen must match pInData and be at most 256, and outData
        // must be exactly 128 bytes. pExpData has no size check.
        if(keyIndex < 1 || keyIndex > 10 || pInData == null || pExpData == null || outData == null){
            return -101;
        }

        if(nDataLen != pInData.length){
            return -101;
        }
        if(!(outData.length == 128 )){
            return -101;
        }
        if(nDataLen > 256){
            return -101;
        }

        return mPosManager.pedCalcRSA(keyIndex,nDataLen,pInData,pExpData, outData);
    }


    public int writeKey(byte keyID, short FlagAndUseNum, byte pinAlgLen, short mkSkIndex, byte mode,
                        byte[] ctlValue, byte ctlLen, byte[] key) {
        if(ctlValue == null || key == null){
            return -101;
        }
        // The control value is limited to 24 bytes and the key to 128. ctlLen is forwarded as
        // given.
        if(ctlValue.length >24 || key.length > 128){
            return -101;
        }
        return   mPosManager.pedWriteKey(keyID,FlagAndUseNum,pinAlgLen,mkSkIndex,mode,ctlValue,ctlLen,key);

    }

    public int writeKeyEx(byte keyID, short FlagAndUseNum, byte pinAlgLen, short mkSkIndex, byte mode,
                          byte ctlLen, byte[] key) {
        // Only a null key is rejected; sizes and indices go to the native call unchecked.
        if(key == null){
            return -101;
        }
        return mPosManager.pedWriteKeyEx(keyID,FlagAndUseNum,pinAlgLen,mkSkIndex,mode,ctlLen,key);
    }

    public int writeKeyVar(byte keyType, short srcIndex, short dstIndex, byte mode, byte[] keyVar) {
        if(keyVar == null){
            return -101;
        }
        // Always sends a zero-filled 24-byte control value in place of one from the caller.
        byte[] ctlValue = new byte[24];
        return mPosManager.pedWriteKeyVar(keyType,srcIndex,dstIndex,ctlValue,mode,keyVar);
    }

    public int writeMK(short keyIndex, byte keyLen, byte[] ctlValue, byte ctlLen, byte[] key, byte mode, short srcIndex) {
        if(ctlValue == null || key == null){
            return -101;
        }
        // Same limits as writeKey: control value at most 24 bytes and key at most 128.
        if(ctlValue.length >24 || key.length > 128){
            return -101;
        }
        return mPosManager.pedWriteMK(keyIndex,keyLen,ctlValue,ctlLen,key,mode,srcIndex);
    }

    public int writeTIK(byte groupIndex, byte srcKeyIndex, byte keyLen, byte[] key, byte[] ksn, byte mode, byte[] kcv) {
        if(key == null || ksn == null || kcv == null){
            return -101;
        }
        // key is limited to 16 bytes and ksn to 10. kcv must be non-null but may be any length.
        if(key.length > 16 || ksn.length > 10){
            return -101;
        }
        return mPosManager.pedWriteTIK(groupIndex,srcKeyIndex,keyLen,key,ksn,mode,kcv);
    }

    public int writeWK(short keyIndex, byte keyLen, byte[] ctlValue, byte ctlLen, byte[] key, byte mode, short srcIndex) {
        if(ctlValue == null || key == null){
            return -101;
        }
        // Same limits as writeMK: control value at most 24 bytes and key at most 128.
        if(ctlValue.length >24 || key.length > 128){
            return -101;
        }
        return mPosManager.pedWriteWK(keyIndex,keyLen,ctlValue,ctlLen,key,mode,srcIndex);
    }

}
