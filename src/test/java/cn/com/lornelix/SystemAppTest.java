package cn.com.lornelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.systemserverapp.SystemServerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void boundSystemAppTakesSettings() throws Exception {
        SystemServerApp.SystemService service = SystemServerApp.install(app);
        List<Boolean> connected = new ArrayList<>();
        SystemApp systemApp = PosManager.create().systemApp();
        systemApp.bindSystemAppService(app, connected::add);
        assertTrue(Loop.until(() -> !connected.isEmpty(), 2000));
        assertTrue(connected.get(0));
        assertEquals(1, systemApp.disableHome(true));
        assertTrue(service.homeDisabled);
        assertEquals(1, systemApp.saveStaticConfig("127.0.0.2", "127.0.0.1", "255.0.0.0", "127.0.0.1"));
        assertEquals("127.0.0.2", systemApp.getIpConfiguration().ipAddress);
        assertEquals(-1, systemApp.updateAndroid(""));
        assertEquals(-1, systemApp.installApp("/no/such.apk", null, null));
        assertNotNull(systemApp.getUsageStats("20240101"));
        assertEquals(null, systemApp.getUsageStats("20241301"));
        systemApp.unBindSystemAppService();
    }

    @Test
    public void unboundSystemAppAnswersInterfaceNull() {
        SystemApp systemApp = PosManager.create().systemApp();
        assertEquals(-100, systemApp.reboot());
        assertEquals(-100, systemApp.disableStatusbar(true));
    }

    @Test
    public void managerBindingHandsOnTheInterface() throws Exception {
        SystemServerApp.SystemService service = SystemServerApp.install(app);
        PosManager pos = PosManager.create();
        pos.bindSystemAppService(app);
        assertTrue(Loop.until(() -> pos.getISystemAppAidlInterface() != null, 2000));
        pos.getISystemAppAidlInterface().setDataEnabled(true);
        assertTrue(service.getDataEnabled());
        assertFalse(service.getDataEnabled1(2));
    }
}
