package com.tormerix.base.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.emv2.PosSettings;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startBuildsTheDatabaseAndInitialisesEveryService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(BaseApplication.getInstance(), app);
        assertTrue(Arrays.asList(app.databaseList()).contains("pos.db"));

        ServiceManager sm = ServiceManager.getInstence();
        assertEquals(PosAccessoryManager.getDefault().getVersion(5), sm.sdkVersion);
        assertTrue(sm.getCardReaderFound());
        assertTrue(sm.getSecurityFound());
        assertEquals("2.0.21", PosAccessoryManager.getDefault().properties.get("sys.pos.main_sdk_version"));
        assertEquals(app.getPackageName(), PosSettings.getInstance().verifier.appPackageName);
        assertNotNull(PosSettings.getInstance().cardReader);
        for (Object service : new Object[]{sm.getBeeper(), sm.getDeviceinfo(), sm.getLed(), sm.getPinpad(),
                sm.getPrinter(), sm.getPboc(), sm.getScan(), sm.getCard(), sm.getGPS(), sm.getSerialPort()}) {
            assertNotNull(service);
        }
    }
}
