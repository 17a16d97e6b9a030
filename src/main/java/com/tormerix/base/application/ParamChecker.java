/*
 * Argument checks shared by the services that JavaScript calls. Each check returns normally when
 * its rule holds and throws a plain Exception otherwise. Messages come from
 * LanguageHelper.chooseText, which receives a Chinese and an English text and picks one for the
 * current language. Subclasses set the protected context in their constructors.
 */
package com.tormerix.base.application;

import android.content.Context;
import android.os.Build;

import com.tormerix.services.ServiceManager;

import app.emv2.PosKeyManager;
import app.i18n.LanguageHelper;
import app.log.Logger;

public abstract class ParamChecker {
    protected Context context;

    /**
     * Build.MODEL is compared with exact, case-sensitive equality.
     */
    public void checkModelNotEquals(String model) throws Exception {
        if (Build.MODEL.equals(model)) {
            throw new Exception("Permission denied,please use pinpad version 3.0 interface");
        }
    }

    public void checkIntEquals(int num, String name, int p) throws Exception {
        if (num != p) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "[int]不等于" + p, "parameter" +
                    name + "[int]is not equal to " + p));
        }
    }

    /**
     * Linear scan over the allowed values, so an empty array rejects every number.
     */
    public void checkIntInArray(int num, String name, int[] types) throws Exception {
        boolean check = false;
        for (int i = 0; i < types.length; i++) {
            if (num == types[i]) {
                check = true;
                break;
            }
        }
        if (!check) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "[int]异常,不在正常范围!", "parameter" +
                    name + "[int]exception,out of order!"));
        }
    }

    /**
     * The bound is inclusive: num equal to p passes, and p + 1 throws.
     */
    public void checkIntNotGreater(int num, String name, int p) throws Exception {
        if (num > p) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "[int]不可大于" + p, "parameter" +
                    name + "[int]less than or equal to " + p));
        }
    }

    /**
     * The bound is inclusive. For example, checkIntNotLess(0, "time", 0) passes and
     * checkIntNotLess(-1, "time", 0) throws.
     */
    public void checkIntNotLess(int num, String name, int p) throws Exception {
        if (num < p) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "[int]不可小于" + p, "parameter" +
                    name + "[int]greater than or equal to " + p));
        }
    }

    public void checkLongNotLess(long num, String name, long p) throws Exception {
        if (num < p) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "[long]不可小于" + p, "parameter" +
                    name + "[long]great than or equal to " + p));
        }
    }

    public void checkNotNull(Object obj, String name) throws Exception {
        if (obj == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("参数" + name + "不可为null", "parameter " + name +
                    " not null"));
        }
    }

    /**
     * Versions of the form "x.y_N" are compared only by the integer after the first underscore,
     * and the device's version must be strictly greater. For example, with minVersion "1.0_5", a
     * device version "1.2_5" gives v2 = 5 <= v1 = 5 and throws, while "1.0_6" passes. If either
     * string lacks a dot or an underscore, or the service manager's version is null, the check
     * passes without comparing.
     */
    public void checkSdkVersion(String minVersion) throws Exception {
        Logger.logInfo(PosKeyManager.class, "validateSdkVersion");
        if (minVersion != null && minVersion.contains(".") && minVersion.contains("_")) {
            String version = ServiceManager.getInstence().sdkVersion;
            if (version != null && version.contains(".") && version.contains("_")) {
                String[] vA = minVersion.split("_");
                String[] vB = version.split("_");

                String[] f1 = vA[0].split("\\.");
                String[] f2 = vB[0].split("\\.");

                // Only the segment between the first and second underscore is parsed. A
                // non-numeric segment such as "5b" throws NumberFormatException instead of the
                // localised message.
                int v1 = Integer.parseInt(vA[1]);
                int v2 = Integer.parseInt(vB[1]);

                if (v2 <= v1) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("不允许在低于或等于" + minVersion + "版本上执行此操作",
                            "not allowed to be below or equal" + minVersion + "this " +
                                    "operation is performed on the version"));
                }
            }
        }
    }

    //验证W9110
    public void checkNotW9110() throws Exception {
        checkModelNotEquals("W9110");
    }
}
