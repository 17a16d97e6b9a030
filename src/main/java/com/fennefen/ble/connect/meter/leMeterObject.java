/*
 * Builds the Bluetooth meter callback and forwards credit-load, write-data and user-code requests
 * to that callback's CPU meter operation object. createLeMeterObject_WX must run first, because
 * every other method reaches the operation object through the callback it creates.
 * startCreditLoadInit stores the bundle that getWriteMeterData later reads.
 */
package com.fennefen.ble.connect.meter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.fennefen.ble.connect.bleBaseObject;

public class leMeterObject extends bleBaseObject {
    private static String TAG = "leMeterObject";
    private wxBLEMeterCallback mLeMeterCallback = null;
    private Bundle mLeMeterBundle = null;
    public leMeterObject()
    {
        super();
    }

    public void createLeMeterObject_WX(Activity mainactivity, Handler mContextHandler, Handler RefreshHandler)
    {
        // The activity serves as the context; mContextHandler receives connection events and
        // RefreshHandler receives meter-operation results.
        mLeMeterCallback = new wxBLEMeterCallback(mainactivity, mContextHandler, RefreshHandler);
        mLeObject = mLeMeterCallback;
        mLeMeterCallback.LeCreateObject(mainactivity);
    }

    public void getWriteMeterData ()
    {
        // Runs the server fetch on a new thread, using the envir entry of the bundle saved by
        // startCreditLoadInit.
        new Thread() {
            @Override
            public void run() {
                mLeMeterCallback.getLeMeterOperationObject().getWriteCpuMeterDataFromServer(mLeMeterBundle.getString("envir"));
            }
        }.start();
    }

    public void startCreditLoadInit(Bundle data)
    {
        mLeMeterBundle = data;
        mLeMeterCallback.getLeMeterOperationObject().creditForLoadInit(mLeMeterBundle);
    }

    public void getUserCode()
    {
        mLeMeterCallback.getLeMeterOperationObject().getUserCode();
    }

    public void startCreditLoad()
    {
        mLeMeterCallback.getLeMeterOperationObject().creditForLoad();
    }
}
