/*
 * Gives the string keys used in request parameter maps for four groups of operations, marked by
 * the C, I, R and A prefixes. toString returns the stored key text, not the constant name. Several
 * constants share the same text across groups; for example, CKEY_HANDLER and RKEY_ZR_HANDLER both
 * yield "HANDLER". A map keyed by toString therefore treats them as one key, while a map keyed by
 * the constants keeps them distinct.
 */
package com.lantafen.utilsEnum;

public enum EnumMapKey {
    CKEY_HANDLER("HANDLER"),
    CKEY_OPERATION("OPERATION"),
    CKEY_SERVERIP("SERVERIP"),
    CKEY_SYSTYPE("SYSTYPE"),
    CKEY_CUSTCODE("CUSTCODE"),          //!< 省市信息（5位数据）
    CKEY_COMPCODE("COMPCODE"),          //!< 公司信息
    CKEY_CARDNO("CARDNO"),
    CKEY_MASTER("MASTER"),
    CKEY_SLAVE("SLAVE"),
    CKEY_GASCOUNT("GASCOUNT"),
    CKEY_PAYMONEY("PAYMONEY"),
    CKEY_ENVIR("ENVIR"),
    CKEY_METERSEQ("METERSEQ"),
    CKEY_OLDORGCODE("OLDORGCODE"),
    CKEY_SID("SID"),                    //!< 开户时的key2或PAN

    IKEY_ZR_HANDLER("HANDLER"),
    IKEY_ZR_OPERATION("OPERATION"),
    IKEY_ZR_SERVERIP("SERVERIP"),
    IKEY_ZR_SYSTYPE("SYSTYPE"),
    IKEY_ZR_CUSTCODE("CUSTCODE"),
    IKEY_ZR_GASCOUNT("GASCOUNT"),       //!< 总气量，按照升，而不是十升
    IKEY_ZR_PAYMONEY("PAYMONEY"),       //!< 金额，按照元，而不是十元
    IKEY_ZR_MASTER("MASTER"),
    IKEY_ZR_SLAVE("SLAVE"),
    IKEY_ZR_METERSEQ("METERSEQ"),
    IKEY_ZR_ENVIR("ENVIR"),             //!< 当前环境


    RKEY_ZR_HANDLER("HANDLER"),
    RKEY_ZR_OPERATION("OPERATION"),
    RKEY_ZR_SERVERIP("SERVERIP"),
    RKEY_ZR_SYSTYPE("SYSTYPE"),
    RKEY_ZR_COMPCODE("COMPCODE"),
    RKEY_ZR_CUSTCODE("CUSTCODE"),
    RKEY_ZR_CARDNO("CARDNO"),           //!< 22位数据
    RKEY_ZR_METERID("METERID"),
    RKEY_ZR_GASCOUNT("GASCOUNT"),       //!< 总气量
    RKEY_ZR_CARDTYPE("CARDTYPE"),
    RKEY_ZR_ENVIR("ENVIR"),             //!< 当前环境


    AKEY_ZR_HANDLER("HANDLER"),
    AKEY_ZR_OPERATION("OPERATION"),
    AKEY_ZR_SERVERIP("SERVERIP"),
    AKEY_ZR_SYSTYPE("SYSTYPE"),
    AKEY_ZR_COMPCODE("COMPCODE"),
    AKEY_ZR_CUSTCODE("CUSTCODE"),
    AKEY_ZR_METERID("METERID"),
    AKEY_ZR_OPERTYPE("OPERTYPE"),       //!< 操作类型
    AKEY_ZR_CARDNO("CARDNO"),           //!< 22位数据
    AKEY_ZR_PRICE("PRICE"),             //!< 单价
    AKEY_ZR_CARDTYPE("CARDTYPE"),
    AKEY_ZR_ENVIR("ENVIR");             //!< 当前环境

    /**
     * The text returned by toString; name() still returns the constant identifier.
     */
    private final String mKeyCharge;

    // 声明为私有
    private EnumMapKey(String keyName) {
        this.mKeyCharge = keyName;
    }

    @Override
    public String toString() {
        // String concatenation and String.valueOf use this, so CKEY_CARDNO prints as "CARDNO".
        return mKeyCharge;
    }
}
