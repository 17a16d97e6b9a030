/*
 * Loads the native library "bw_verify" once, when the class is first initialised, and stores
 * whether that worked in ServiceManager's init flag. init copies the flag into libExist, and
 * verify reaches the native VerifyData method only while libExist is true. Each verifyXxx method
 * logs and passes a fixed label to verify: "icc", "mag", "picc", "scan", "search", or "print "
 * plus a number. Call init before verifying, because libExist starts true and would otherwise
 * allow the native call even when loading failed.
 */
package com.tormerix.verify;

import app.log.Logger;
import com.tormerix.services.ServiceManager;

/**
 * Client verification
 *
 */
public class DataVerify {



    private DataVerify(){
    }

    static {
        // Catching Throwable also catches UnsatisfiedLinkError, so a missing library only clears
        // the flag and does not make class initialisation fail.
        try {
            Logger.logInfo(DataVerify.class, "System.loadLibrary");
            System.loadLibrary("bw_verify");
            Logger.logInfo(DataVerify.class, "System.loadLibrary success");
            ServiceManager.getInstence().setInitFlag(true);
        }catch (Throwable e){
            Logger.logInfo(DataVerify.class,"无verify库");
            ServiceManager.getInstence().setInitFlag(false);
        }
    }

    private static DataVerify instance = null;

    /**
     * Starts true and changes only in init.
     */
    private boolean libExist = true;

    public static DataVerify getInstance(){
        // The instance is created lazily on the first call, and later calls return the same
        // object.
        if(instance == null){
            instance = new DataVerify();
        }
        return instance;
    }

    /**
     * Initialization
     */
    public void init(){
        Logger.logInfo(DataVerify.class, "init");
        // This reads the result of the library load from the static block, which has already run
        // by the time an instance method is called.
        libExist = ServiceManager.getInstence().getInitFlag();
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
    }

    public void verify(String typeInfo){
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            VerifyData(typeInfo);
        }

    }

    public void verifyIcc(){
        Logger.logInfo(DataVerify.class, "verifyIcc>>>");
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            verify("icc");
        }

    }

    public void verifyMag(){
        Logger.logInfo(DataVerify.class, "verifyMag>>>");
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            verify("mag");
        }

    }

    public void verifyPicc(){
        Logger.logInfo(DataVerify.class, "verifyPicc>>>");
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            verify("picc");
        }

    }

    public void verifyPrint(int type){
        Logger.logInfo(DataVerify.class, "verifyPrint>>>" + type);
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            // The number is appended after a space; for example, type 2 gives the label "print 2".
            verify("print " + type);
        }

    }

    public void verifyScan(){
        Logger.logInfo(DataVerify.class, "verifyScan>>>");
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            verify("scan");
        }

    }

    public void verifySearch(){
        Logger.logInfo(DataVerify.class, "verifySearch>>>");
        Logger.logInfo(DataVerify.class, "isLibExist:" + libExist);
        if(libExist){
            verify("search");
        }

    }

    /**
     * Implemented in the bw_verify library; it receives the label unchanged.
     */
    private native void VerifyData(String typeInfo);

}
