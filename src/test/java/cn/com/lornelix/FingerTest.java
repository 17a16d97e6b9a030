package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FingerTest {
    private static final byte[] THUMB = "thumb whorl".getBytes();
    private static final byte[] INDEX = "index loop".getBytes();
    private final Finger finger = PosManager.create().finger();

    @Before
    public void openSensor() {
        ShadowPosManager.reset();
        assertEquals(0, finger.open());
    }

    /** A person who puts a finger on the sensor when asked and lifts it when told, the next finger each time. */
    private static Finger.OnEntryFingerListener person(byte[]... prints) {
        int[] lifts = {0};
        return new Finger.OnEntryFingerListener() {
            public void putFinger() {
                ShadowPosManager.placeFinger(prints[lifts[0] % prints.length]);
            }

            public void removeFinger() {
                ShadowPosManager.liftFinger();
                lifts[0]++;
            }

            public void onEntryFinger(int count) {
            }

            public void onSuccess(int count) {
            }

            public void onFailed(int count, Finger.Type type, int result) {
            }

            public void onUpImg() {
            }
        };
    }

    @Test
    public void enrolledFingerIsFoundAndAnotherRefused() throws InterruptedException {
        int id = finger.getNextEmptyID();
        assertEquals(0, finger.entryFingerprint(id, 3, 1000, person(THUMB)));
        assertEquals(1, finger.getFingersCount());
        assertEquals(id + 1, finger.getNextEmptyID());
        assertEquals(0, finger.verifyFinger(id, person(THUMB)));
        assertEquals(id, finger.verifyFingerAll(person(THUMB)));
        assertEquals(FingerSensor.NO_MATCH, finger.verifyFinger(id, person(INDEX)));
        assertEquals(FingerSensor.NO_MATCH, finger.verifyFingerAll(person(INDEX)));
        byte[] image = new byte[32];
        assertEquals(INDEX.length, finger.upImage(image));
        assertArrayEquals(INDEX, Arrays.copyOf(image, INDEX.length));
        assertEquals(0, finger.exportChar(id, new byte[2048]));
        assertEquals(0, finger.deleteFinger(id));
        assertEquals(FingerSensor.EMPTY, finger.verifyFinger(id, person(THUMB)));
    }

    @Test
    public void enrollingTwoFingersAsOneFailsToMerge() throws InterruptedException {
        assertEquals(FingerSensor.MERGE_FAILED, finger.entryFingerprint(0, 2, 1000, person(THUMB, INDEX)));
        assertEquals(0, finger.getFingersCount());
    }

    @Test
    public void passwordIsChecked() {
        assertEquals(0, finger.setPwd(12345678));
        assertEquals(0, finger.verifyPwd(12345678));
        assertEquals(FingerSensor.WRONG_PASSWORD, finger.verifyPwd(87654321));
    }

    @Test
    public void firmwareUpdateShowsInTheModulesInfo() {
        assertEquals(0, finger.updateBin(new byte[]{1, 2, 3}));
        byte[] info = new byte[64];
        finger.getDevInfo(info);
        assertEquals("cap 100, 0 stored, fw 55BC801D", new String(info).trim());
    }
}
