/*
 * Holds the client and acquirer certificate lists as raw byte arrays, as built by Cert.getCertList
 * from trimmed native buffers. The getters return the stored arrays themselves, and the setters
 * replace them without copying.
 */
package cn.com.lornelix;

public class CertList {
    private byte[] clientCertList = null;
    private byte[] acquirerCertList = null;

    public CertList(byte[] clientCertList, byte[] acquirerCertList) {
        this.clientCertList = clientCertList;
        this.acquirerCertList = acquirerCertList;
    }

    /**
     * get x509 List
     *
     * @return acquirer cert list
     */
    public byte[] getAcquirerCertList() {
        return acquirerCertList;
    }

    /**
     * get pem List
     *
     * @return client cert list
     */
    public byte[] getClientCertList() {
        return clientCertList;
    }

    public void setAcquirerCertList(byte[] acquirerCertList) {
        this.acquirerCertList = acquirerCertList;
    }

    public void setClientCertList(byte[] clientCertList) {
        this.clientCertList = clientCertList;
    }

}
