package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertTest {
    @Test
    public void storedCertificatesComeBackAndAreListed() {
        ShadowPosManager.reset();
        Cert cert = PosManager.create().cert();
        byte[] pem = "-----BEGIN CERTIFICATE-----".getBytes();
        assertEquals(1, cert.storeClientTrustRootCert(2, pem));
        assertEquals(1, cert.storeAcquirerCert(5, new byte[]{0x30, 0x03}));
        assertArrayEquals(pem, cert.getClientTrustRootCert(2));
        assertEquals(2048, cert.getAcquirerCert(5).length);
        assertEquals(0, cert.getClientTrustRootCert(3).length);
        CertList list = cert.getCertList();
        assertArrayEquals(new byte[]{2}, list.getClientCertList());
        assertArrayEquals(new byte[]{5}, list.getAcquirerCertList());
    }
}
