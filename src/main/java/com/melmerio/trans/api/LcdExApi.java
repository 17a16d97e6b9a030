/*
 * Forwards LED and screen operations straight to native functions in JFun, with no remote service
 * and no exception handling, so results and errors come from the native layer as they are.
 */
package com.melmerio.trans.api;

import com.melmerio.trans.api.jni.JFun;
import com.melmerio.utils.CommonConvert;

public class LcdExApi {
    public static int LedLightOffEx_Api(int ledID) {
        return JFun.LedLightOffEx_jni(ledID);
    }

    public static int LedLightOnEx_Api(int ledID) {
        return JFun.LedLightOnEx_jni(ledID);
    }

    public static void ScrBackLightEx_Api(int light) {
        JFun.ScrBackLightEx_jni(light);
    }

    public static void ScrClrLineEx_Api(int lineNum, int lineMode) {
        JFun.ScrClrLineEx_jni(lineNum, lineMode);
    }

    public static void ScrClsEx_Api() {
        JFun.ScrClsEx_jni();
    }

    public static void ScrDispEx_Api(int line, int column, String disp,int isHieght) {
        // Appends a NUL before converting to bytes, so "Hi" becomes H, i, NUL and the native call
        // receives a terminated string.
        String dispEx = disp+"\0";
        JFun.ScrDispEx_jni(line, column, CommonConvert.StringToBytes(dispEx), isHieght);
    }

    public static int ScrDispSetEx_Api(int mode, String property, String value) {
        // The property and the value each get their own terminator.
        String propertyEx = property+"\0";
        String valueEx = value +"\0";
        return JFun.ScrDispSetEx_jni(mode, CommonConvert.StringToBytes(propertyEx), CommonConvert.StringToBytes(valueEx));
    }

    public static void ScrFontSetEx_Api(int font) {
        JFun.ScrFontSetEx_jni(font);
    }

    public static void ScrFrameSetColorEx_Api(int bkColor, int frontColor, int usPixel) {
        JFun.ScrFrameSetColorEx_jni(bkColor, frontColor, usPixel);
    }

    public static void ScrGrayEx_Api(int grayDegrees) {
        JFun.ScrGrayEx_jni(grayDegrees);
    }

}
