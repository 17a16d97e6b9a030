/*
 * Shared constants for logging tags, contactless card type register values, error code bases and
 * the search timeout. The error codes are plain ints, and the card failure codes are the
 * RET_BASE_CPU_CARD base plus a small index, from 1 up to 0xb.
 */
package com.lantafen.BasePBOC;

public interface Constant {
    // 日志
    public static final String TAG = "china.gas.sdk";

    public static final String TAG_SYSTEM_ERR = "System.err.dup";

    public static final String TAG_SDK_ERR = "china.gas.sdk.err";

    public static final String TAG_TIMER = "timer";

    /**
     * PBOC_RF_REG_A has the same value as RFREGISTER_VALUE, 0x80.
     */
    public static final int PBOC_RF_REG_B = 0x00;


    public static final int PBOC_RF_REG_A = 0x80;


    // 基本接口基础错误码
    public static final int RET_BASE_CPU_CARD = 0xF0000000;

    public static final int RET_BASE_PROCESS = 0x00100000;

    public static final int RET_BASE_APDU_VERIFY_PIN = 0x00010000;

    /**
     * Sits above RET_BASE_CPU_CARD, so the numbered codes below do not fall into this group.
     */
    public static final int RET_BASE_CPU_CARD_APDU = 0xF1000000;

    /**
     * The unit is not fixed here and depends on the code that reads it.
     */
    public static final int USECARD_TIMEOUT = 60;// 寻卡超时

    public static final int ERR_CODE_PARAM_ERROR = 0xF2000000;// 参数错误

    public static final int ERR_CODE_CALC_MAC_ERROR = 0xf2000001;// 计算MAC错误

    /**
     * Present-card codes 1 to 5 cover failure, timeout, cancel, suspend and resume, in that order.
     */
    public static final int RET_CPU_CARD_PRESENTCARD_FAILED_ERROR = 0xf0000001;

    public static final int RET_CPU_CARD_PRESENTCARD_TIMEOUT = 0xf0000002;

    public static final int RET_CPU_CARD_PRESENTCARD_CANCELED = 0xf0000003;

    public static final int RET_CPU_CARD_PRESENTCARD_SUSPEND = 0xf0000004;

    public static final int RET_CPU_CARD_PRESENTCARD_RESUMED = 0xf0000005;

    public static final int RET_CPU_CARD_SWITCH_FAILED = 0xf0000006;

    public static final int RET_CPU_CARD_RECORD_FAILED = 0xf0000007;

    /**
     * Codes 8 to 0xb describe faults in an APDU response, from no reply through a wrong length.
     */
    public static final int RET_CPU_CARD_APDU_NO_RESP = 0xf0000008;

    public static final int RET_CPU_CARD_APDU_RESP_TOO_SHORT = 0xf0000009;

    public static final int RET_CPU_CARD_APDU_MEMROY_OVERFLOW = 0xf000000a;

    public static final int RET_CPU_CARD_APDU_RESP_LEN_ERR = 0xf000000b;

    public static final int RFREGISTER_VALUE = 0x80;

}
