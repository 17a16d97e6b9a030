package cn.com.lornelix;

import java.util.Arrays;

public final class Cert {
    PosManager mPosManager = PosManager.create();

    protected Cert() {
    }

    /**
     * x509
     *
     * @param nAcquirerIndex
     *            Acquirer index
     * @return byte[]
     */
    public byte[] getAcquirerCert(int nAcquirerIndex) {
        // Always returns the full 2048-byte buffer whatever the certificate size. Bytes past the
        // certificate stay zero.
        byte[] bufCert = new byte[2048];
        mPosManager.certGetAllAcquirerCert(nAcquirerIndex, bufCert);
        return bufCert;
    }

    /**
     * get Certificate List
     *
     * @return CertList
     */
    public CertList getCertList() {
        byte[] clientCertBuffer = new byte[256];
        byte[] acquirerCertBuffer = new byte[256];
        Integer clientLen = new Integer(0);
        Integer acquirerLen = new Integer(0);
        int nRet = mPosManager.certGetAllCertList(clientLen, clientCertBuffer,
                acquirerLen, acquirerCertBuffer);
        // Each list is cut to its reported length. A negative status gives null instead of an
        // empty CertList.
        if (nRet >= 0) {
            return new CertList(Arrays.copyOfRange(
                    clientCertBuffer, 0, clientLen), Arrays.copyOfRange(
                    acquirerCertBuffer, 0, acquirerLen));
        } else {
            return null;
        }
    }

    /**
     * get Pem
     *
     * @param nClientIndex
     *            Client index
     * @return byte[]
     */
    public byte[] getClientTrustRootCert(int nClientIndex) {
        byte[] bufPemCert = new byte[2048];
        int len = 0;
        len = mPosManager.certGetClientTrustRootCert(nClientIndex, bufPemCert);
        // The result is cut to the length PosManager returns, so a 700-byte certificate yields a
        // 700-byte array.
        return Arrays.copyOf(bufPemCert, len);
    }

    /**
     * x509
     *
     * @param nAcquirerIndex
     *            Acquirer index
     * @param Data
     *            data
     * @return int
     */
    public int storeAcquirerCert(int nAcquirerIndex, byte[] Data) {
        return mPosManager.certStoreAcquirerCert(nAcquirerIndex, Data);
    }

    /**
     * Pem
     *
     * @param nClientIndex
     *            Client index
     * @param PemCert
     *            pem cert
     * @return int
     */
    public int storeClientTrustRootCert(int nClientIndex, byte[] PemCert) {
        return mPosManager.certStoreClientTrustRootCert(nClientIndex, PemCert);
    }

}
