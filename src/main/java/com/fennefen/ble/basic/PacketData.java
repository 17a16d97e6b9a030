package com.fennefen.ble.basic;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.lantafen.utils.Entrance;
import com.lantafen.utilsEnum.EnumMapKey;

import java.util.HashMap;
import java.util.Map;

public class PacketData {
    /**
     * Requires serviceUrl, custCode, compcode, cardNo, buyGas, envir and sid to be present, since
     * each is read with toString. totalMoney goes through String.valueOf, so a missing value is
     * stored as the text null.
     */
    public static Bundle createDataObjectForLeMeter(Map<String, Object> lpParam) {
        Bundle args = new Bundle();

        args.putString("server", "http://" + lpParam.get("serviceUrl").toString() + "/");
        args.putString("custcode", lpParam.get("custCode").toString());
        args.putString("compcode", lpParam.get("compcode").toString());
        args.putString("cardno", lpParam.get("cardNo").toString());
        args.putString("gascount", lpParam.get("buyGas").toString());
        args.putString("price", String.valueOf(lpParam.get("totalMoney")));

        // The check below replaces an empty envir with the default 1. So "" becomes "1", while "2"
        // is passed on unchanged.
        String envir = lpParam.get("envir").toString() + "";
        if (TextUtils.isEmpty(envir))
            envir = "1";
        args.putString("envir", envir);
        args.putString("sid", lpParam.get("sid").toString());

        return args;
    }

    /**
     * Needs the same keys as the meter builder plus cardType, meterSeq and oldPwd. The Handler is
     * stored as an object alongside the string values.
     */
    public static Map<String, Object> createDataObjectForLeReader(Map<String, Object> lpParam, Handler lpHandler) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put(EnumMapKey.CKEY_HANDLER.toString(), lpHandler);
        // The operation and device id come from Entrance's static getters at call time, not from
        // lpParam.
        args.put(EnumMapKey.CKEY_OPERATION.toString(), Entrance.getCardOperation());
        args.put(EnumMapKey.CKEY_SERVERIP.toString(), "http://" + lpParam.get("serviceUrl").toString() + "/");
        args.put(EnumMapKey.CKEY_SYSTYPE.toString(), Entrance.getZRDeviceID());
        args.put(EnumMapKey.CKEY_CUSTCODE.toString(), lpParam.get("custCode").toString());
        args.put(EnumMapKey.CKEY_COMPCODE.toString(), lpParam.get("compcode").toString());
        args.put(EnumMapKey.CKEY_CARDNO.toString(), lpParam.get("cardNo").toString());
        args.put(EnumMapKey.CKEY_MASTER.toString(), lpParam.get("cardType").toString());
        // subCardType is optional. If it is absent or null, the slave type is 0; for example,
        // cardType 1 with no subCardType gives master 1 and slave 0.
        String subCardType = "0";
        if (lpParam.get("subCardType") != null) {
            subCardType = lpParam.get("subCardType").toString();
        }
        args.put(EnumMapKey.CKEY_SLAVE.toString(), subCardType);
        args.put(EnumMapKey.CKEY_GASCOUNT.toString(), lpParam.get("buyGas").toString());
        args.put(EnumMapKey.CKEY_PAYMONEY.toString(), String.valueOf(lpParam.get("totalMoney")));
        String envir = lpParam.get("envir").toString() + "";
        if (TextUtils.isEmpty(envir))
            envir = "1";
        args.put(EnumMapKey.CKEY_ENVIR.toString(), envir);
        args.put(EnumMapKey.CKEY_METERSEQ.toString(), lpParam.get("meterSeq").toString());
        args.put(EnumMapKey.CKEY_OLDORGCODE.toString(), lpParam.get("oldPwd").toString());
        args.put(EnumMapKey.CKEY_SID.toString(), lpParam.get("sid").toString());
        return args;
    }

    /**
     * Builds the same map as createDataObjectForLeReader, key for key. When changing keys, keep
     * the two builders in step.
     */
    public static Map<String, Object> createDataObjectForNFC(Map<String, Object> lpParam, Handler lpHandler) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put(EnumMapKey.CKEY_HANDLER.toString(), lpHandler);
        args.put(EnumMapKey.CKEY_OPERATION.toString(), Entrance.getCardOperation());
        args.put(EnumMapKey.CKEY_SERVERIP.toString(), "http://" + lpParam.get("serviceUrl").toString() + "/");
        args.put(EnumMapKey.CKEY_SYSTYPE.toString(), Entrance.getZRDeviceID());
        args.put(EnumMapKey.CKEY_CUSTCODE.toString(), lpParam.get("custCode").toString());
        args.put(EnumMapKey.CKEY_COMPCODE.toString(), lpParam.get("compcode").toString());
        args.put(EnumMapKey.CKEY_CARDNO.toString(), lpParam.get("cardNo").toString());
        args.put(EnumMapKey.CKEY_MASTER.toString(), lpParam.get("cardType").toString());
        args.put(EnumMapKey.CKEY_SLAVE.toString(), lpParam.get("subCardType") != null ? lpParam.get("subCardType").toString() : "0");
        args.put(EnumMapKey.CKEY_GASCOUNT.toString(), lpParam.get("buyGas").toString());
        args.put(EnumMapKey.CKEY_PAYMONEY.toString(), String.valueOf(lpParam.get("totalMoney")));
        String envir = lpParam.get("envir").toString() + "";
        if (TextUtils.isEmpty(envir))
            envir = "1";
        args.put(EnumMapKey.CKEY_ENVIR.toString(), envir);
        args.put(EnumMapKey.CKEY_METERSEQ.toString(), lpParam.get("meterSeq").toString());
        args.put(EnumMapKey.CKEY_OLDORGCODE.toString(), lpParam.get("oldPwd").toString());
        args.put(EnumMapKey.CKEY_SID.toString(), lpParam.get("sid").toString());
        return args;
    }
}
