package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;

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
    public void sm2DecryptsWithItsOwnKeyPairOnly() {
        byte[] plain = "pay 100".getBytes();
        byte[] cipher = new byte[128];
        int n = gm.sm2(new byte[]{1}, 3, plain, plain.length, cipher, cipher.length);
        assertEquals(97 + plain.length, n);
        byte[] back = new byte[128];
        assertEquals(plain.length, gm.sm2(new byte[]{0}, 3, cipher, n, back, back.length));
        assertArrayEquals(plain, Arrays.copyOf(back, plain.length));
        assertTrue(gm.sm2(new byte[]{0}, 4, cipher, n, back, back.length) < 0);
        byte[] pk = new byte[64];
        assertEquals(64, gm.sm2ExportPK(3, pk));
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(pk, 0, point, 1, 64);
        assertTrue(GMNamedCurves.getByName("sm2p256v1").getCurve().decodePoint(point).isValid());
    }

    /** Sign takes the private key, its length, a seed, the user ID and the data; verify the public key first. */
    @Test
    public void sm2SignatureVerifiesForTheSignedDataOnly() {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        byte[] d = hex("3945208f7b2144b13f36e38ac6d39f95889393692860b51a42fb81ef4df7c5b8");
        byte[] pub = sm2.getG().multiply(new BigInteger(1, d)).normalize().getEncoded(false);
        byte[] id = "ALICE123@YAHOO.COM".getBytes();
        byte[] data = "message digest".getBytes();
        byte[] sign = new byte[64];
        assertEquals(64, gm.sm2Sign(d, 32, null, id, data, data.length, sign));
        assertEquals(0, gm.sm2Verify(pub, 65, id, data, sign, data.length));
        assertTrue(gm.sm2Verify(pub, 65, id, "message digesT".getBytes(), sign, data.length) < 0);
    }

    @Test
    public void hsmRandomComesFromTheGmModule() {
        HSM hsm = new HSM(RuntimeEnvironment.getApplication());
        assertEquals(32, hsm.generateRandom(32).length);
        assertEquals(16, hsm.generateRandom(16).length); // the first call closed its GM session
        assertNull(hsm.generateRandom(1025));
    }
}
