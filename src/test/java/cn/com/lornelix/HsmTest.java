package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import cn.com.systemserverapp.SystemServerApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class HsmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installSystemApp() {
        SystemServerApp.install(app);
    }

    @Test
    public void providerKeyPairEncryptsAndDecrypts() {
        HSM hsm = new HSM(app);
        long free = hsm.getFreeSpace();
        assertTrue(hsm.generateKeyPair("pk2048", 1, 1024));
        assertTrue(hsm.getFreeSpace() < free);
        byte[] cipher = hsm.encrypt(1, "pk2048", "secret".getBytes());
        assertArrayEquals("secret".getBytes(), hsm.decrypt(1, "pk2048", cipher));
        assertEquals(0x30, hsm.generateCSR("pk2048", new X500Principal("CN=A90,O=Shop"))[0]);
        assertEquals(0, hsm.queryCertificates(HSM.CERT_TYPE_APP_ROOT).length);
        assertTrue(hsm.deleteKeyPair("pk2048"));
        assertNull(hsm.encrypt(1, "pk2048", "secret".getBytes()));
        assertFalse(hsm.isTampered());
    }

    @Test
    public void serviceAnswersOnceBound() throws Exception {
        HsmAIDL hsm = new HsmAIDL(app);
        assertFalse(hsm.generateKeyPair("k", 1, 1024));
        assertTrue(Loop.until(() -> hsm.generateKeyPair("k", 1, 1024), 2000));
        byte[] cipher = hsm.encrypt(1, "k", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, hsm.decrypt(1, "k", cipher));
        assertFalse(hsm.injectPrivateKey(new byte[]{1}, HsmAIDL.CERT_FORMAT_DER));
    }
}
