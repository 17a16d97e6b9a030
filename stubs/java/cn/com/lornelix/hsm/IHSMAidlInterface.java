package cn.com.lornelix.hsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface of the system app's HSM service (action cn.com.lornelix.hsm).
 * Stub.asInterface hands back a service object that lives in this process.
 */
public interface IHSMAidlInterface extends IInterface {
    void resetKeyStore() throws RemoteException;

    long getFreeSpace() throws RemoteException;

    boolean generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) throws RemoteException;

    boolean deleteKeyPair(String aliasPrivateKey) throws RemoteException;

    String[] queryCertificates(int certType) throws RemoteException;

    byte[] getCertificate(int certType, String alias, int dataFormat) throws RemoteException;

    boolean deleteCertificate(int certType, String alias) throws RemoteException;

    byte[] generateCSR(String aliasPrivateKey, byte[] dn) throws RemoteException;

    boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat)
            throws RemoteException;

    boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) throws RemoteException;

    byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) throws RemoteException;

    byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) throws RemoteException;

    abstract class Stub extends Binder implements IHSMAidlInterface {
        private static final String DESCRIPTOR = "cn.com.lornelix.hsm.IHSMAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHSMAidlInterface asInterface(IBinder obj) {
            return obj == null ? null : (IHSMAidlInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
