package app.emv2;

import static org.junit.Assert.assertThrows;

import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void theRequiredBuildItselfPassesAndAnEarlierOneIsRefused() throws Exception {
        ServiceManager.getInstence().sdkVersion = "2.0.17_20161222";
        VersionCheck.requireVersionAtLeast("2.0.17_20161222");
        ServiceManager.getInstence().sdkVersion = "2.0.17_20161221";
        assertThrows(Exception.class, () -> VersionCheck.requireVersionAtLeast("2.0.17_20161222"));
    }
}
