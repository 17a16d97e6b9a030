/*
 * Initialises app-wide components when the process starts, with flags in the config.xml asset
 * choosing which ones run. Widgets are set up first and the static instance is published. Three
 * flags are then read in turn: debug equal to 0 installs the crash handler, initDataBase equal to
 * 1 initialises the database manager, and initServiceManager equal to 1 initialises the service
 * manager. When a flag cannot be read, that component is initialised anyway, so a missing or
 * unreadable config turns all three on.
 */
package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.services.ServiceManager;
import com.tormerix.widgets.Widgets;

import app.config.error.ConfigException;
import app.config.xml.XmlConfigReader;
import app.crash.CrashHandler;
import app.database.DatabaseManager;
import app.log.Logger;

public class BaseApplication extends Application {
    /**
     * Assigned in onCreate, so both getters return null until the application has been created.
     */
    private static BaseApplication instance;

    public static BaseApplication getApp() {
        return instance;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Widgets.init(this);
        instance = this;
        try {
            // Each flag is read twice, once for the log line and once for the test, each time with
            // a new reader.
            Logger.logInfo(getClass(), "debug标志为 " + new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","debug"));
            if (new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","debug") == 0) {
                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(getApplicationContext());
            }
        } catch (ConfigException e) {
            e.printStackTrace();
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplicationContext());
        }
        try {
            Logger.logInfo(getClass(), "initDataBase标志为 " + new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","initDataBase"));
            if (new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","initDataBase") == 1){
                DatabaseManager.getInstance().init(getApplicationContext());
            }
        } catch (ConfigException configException) {
            configException.printStackTrace();
            DatabaseManager.getInstance().init(getApplicationContext());
        }
        try {
            Logger.logInfo(getClass(), "initServiceManager标志为 " + new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","initServiceManager"));
            if (new XmlConfigReader().readIntFromAssets(getApplicationContext(),"config.xml","initServiceManager") == 1){
                ServiceManager.getInstence().init(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ServiceManager.getInstence().init(getApplicationContext());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
