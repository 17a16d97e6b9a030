package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.xml.XmlConfigReader;

/**
 * Start of the POS service SDK app: Robolectric brings up the application that the manifest names
 * (BaseApplication, which reads assets/config.xml, builds the database and runs
 * ServiceManager.init on the com.pos.sdk stand-in), then this prints what it did.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.tormerix.base.application.PosSdkStart
 */
@RunWith(RobolectricTestRunner.class)
public class PosSdkStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PosSdkStart.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        XmlConfigReader config = new XmlConfigReader();
        for (String flag : new String[]{"debug", "initDataBase", "initServiceManager"}) {
            System.out.println("config.xml " + flag + " = " + config.readIntFromAssets(app, "config.xml", flag));
        }
        for (String db : app.databaseList()) {
            System.out.println("database: " + db);
        }
        ServiceManager sm = ServiceManager.getInstence();
        System.out.println("ServiceManager SDK version (stand-in): " + sm.sdkVersion
                + ", card reader found: " + sm.getCardReaderFound() + ", security found: " + sm.getSecurityFound());
        Object[] services = {sm.getBeeper(), sm.getDeviceinfo(), sm.getLed(), sm.getPinpad(), sm.getPrinter(),
                sm.getPboc(), sm.getScan(), sm.getCard(), sm.getGPS(), sm.getSerialPort()};
        for (Object service : services) {
            System.out.println("service: " + (service == null ? "null" : service.getClass().getName()));
        }
        System.out.println("device SN: " + sm.getDeviceinfo().getSN());
    }
}
