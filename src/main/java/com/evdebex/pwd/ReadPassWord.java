/*
 * Exposes one native routine, loaded from the ReadPassWord library when the class initializes.
 */
package com.evdebex.pwd;

public class ReadPassWord {  
    static {  
        System.loadLibrary("ReadPassWord");  
    }  
    public static native int ReadPassWord(String sPassKey, byte[] sPassword);  
}
