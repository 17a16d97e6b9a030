package cn.com.lornelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DevInfoTest {
    private final DevInfo devInfo = PosManager.create().devInfo(RuntimeEnvironment.getApplication());

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void identityComesFromTheDevice() {
        ShadowBuild.setModel("A90");
        assertEquals("17-A225-170266", devInfo.getDTEAccessToNetworkLicence());
        assertEquals(ShadowPosManager.HARDWARE_VERSION, devInfo.getHardwareVersion());
        assertEquals(ShadowPosManager.VOS_VERSION, devInfo.getVOSVersion());
        assertEquals(14, devInfo.getCSN().length());
        assertEquals(3.0f, devInfo.getButtonBatteryVoltage(), 0.0001f);
        byte[] termInfo = new byte[40];
        devInfo.GetTermInfo(termInfo);
        assertEquals(36, termInfo[0]);
        assertEquals(DevInfo.MODULE_STATUS_NORMAL, devInfo.checkModuleStatus(DevInfo.MODULE_PRINTER));
    }

    @Test
    public void unknownModelHasNoNetworkLicence() {
        ShadowBuild.setModel("robolectric");
        assertThrows(RuntimeException.class, devInfo::getDTEAccessToNetworkLicence);
        byte[] termInfo = new byte[40];
        devInfo.GetTermInfo(termInfo);
        assertEquals(0, termInfo[0]);
    }

    @Test
    public void signedStatusIsKeptByTheDevice() {
        assertEquals(DevInfo.Type.UNSIGN, devInfo.getDevSignedStatus().getStatusType());
        assertEquals(1, devInfo.setDevSignedStatus(DevInfo.Type.SIGNED));
        assertEquals(DevInfo.Type.SIGNED, devInfo.getDevSignedStatus().getStatusType());
        assertEquals(-1, devInfo.setDevSignedStatus(DevInfo.Type.UNKOWN));
    }

    @Test
    public void systemTimeIsSetWithinTheAllowedYears() throws Exception {
        assertTrue(devInfo.updateSystemTime("20300615", "120000"));
        Calendar se = Calendar.getInstance();
        se.setTimeInMillis(devInfo.getSETime());
        assertEquals(2030, se.get(Calendar.YEAR));
        assertThrows(IllegalArgumentException.class, () -> devInfo.updateSystemTime("19991231", "235959"));
        assertThrows(IllegalArgumentException.class, () -> devInfo.updateSystemTime("20300615", "1200"));
    }
}
