package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class GmTest {
    private final Gm gm = PosManager.create().gm();

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void sm3DigestsTheMessage() {
        byte[] digest = new byte[32];
        assertEquals(32, gm.sm3("abc".getBytes(), 3, digest));
        assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), digest);
    }

    @Test
    public void sm4EncryptsAndDecrypts() {
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        byte[] cipher = new byte[16];
        assertEquals(16, gm.sm4(key, 0, null, key, cipher, 16));
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), cipher);
        byte[] plain = new byte[16];
        gm.sm4(key, 1, null, cipher, plain, 16);
        assertArrayEquals(key, plain);
    }

    @Test
    public void hsmRandomComesFromTheGmModule() {
        HSM hsm = new HSM(RuntimeEnvironment.getApplication());
        assertEquals(32, hsm.generateRandom(32).length);
        assertNull(hsm.generateRandom(1025));
    }
}
