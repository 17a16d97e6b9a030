/*
 * Exposes the same security module operations through a bound AIDL service instead of a content
 * provider. The constructor binds asynchronously to a service identified by an action and a
 * package, and the connection callback stores the binder proxy in a field that every remote method
 * reads. Until the connection arrives, or after it drops, each remote method skips the call and
 * returns a default: false, null, nothing, or a fixed maximum free space. Tamper status and random
 * bytes go straight through the one PosManager created with the object. A RemoteException is
 * printed and turned into the same kind of default result.
 */
package cn.com.lornelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.com.lornelix.hsm.IHSMAidlInterface;

import javax.security.auth.x500.X500Principal;

public class HsmAIDL {

    /**
     * 设备证书类型 终端持有者证书和公钥证书
     */
    public static final int CERT_TYPE_TERMINAL_OWNER = 1;

    /**
     * 上传公钥证书
     */
    public static final int CERT_TYPE_PUBLIC_KEY = 2;

    /**
     * 应用开发者根证书
     */
    public static final int CERT_TYPE_APP_ROOT = 3;

    /**
     * 公共根证书
     */
    public static final int CERT_TYPE_COMM_ROOT = 4;

    /**
     * 证书数据的编码格式PEM
     */
    public static final int CERT_FORMAT_PEM = 0;

    /**
     * 证书数据的编码格式DER
     */
    public static final int CERT_FORMAT_DER = 1;

    private static final String TAG = "HSM";

    //最大板载空间
    private static final long MAX_SAFEMODE_SIZE = 83886080;
    //单次最大数据长度
    private static final int MAX_DATA_LEN = 1024;

    private Context mContext;
    private PosManager mPosManager = PosManager.create();
    /**
     * Null until onServiceConnected runs and null again after a disconnect; written by the
     * connection callbacks and read by every remote method.
     */
    private IHSMAidlInterface ihsmAidlInterface;

    public HsmAIDL(Context context) {
        mContext = context;

        Intent intent = new Intent();
        intent.setAction("cn.com.lornelix.hsm");
        intent.setPackage("cn.com.systemserverapp");

        // bindService returns before the service connects, so methods called right after
        // construction see a null interface and return their defaults.
        mContext.bindService(intent, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ihsmAidlInterface = IHSMAidlInterface.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On disconnect the proxy is cleared first, so later calls fall back to defaults;
                // then the binding is released and a new one is requested with the same intent and
                // this same connection object.
                ihsmAidlInterface = null;
                mContext.unbindService(this);
                mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        }, Context.BIND_AUTO_CREATE);
    }

    //重置KeyStore
    public void resetKeyStore() {

        // Copying the field into a local means the null check and the call use the same reference,
        // even if a disconnect clears the field in between.
        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return;
        }

        try {
            hsm.resetKeyStore();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //获取剩余板载空间
    public long getFreeSpace() {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            // With no service bound this reports the full 83886080 bytes, whereas a
            // RemoteException below leaves freeSpace at 0.
            return MAX_SAFEMODE_SIZE;       //返回板载最大可用空间 80M
        }

        long freeSpace = 0;
        try {
            freeSpace = hsm.getFreeSpace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return freeSpace;
    }

    //检测设备是否被篡改，true为被篡改，false为未被篡改
    public boolean isTampered() {
        int ret = mPosManager.get_se_status();
        // Same three status codes as in HSM; any other value, errors included, means not tampered.
        return ret == 0x2002 || ret == 0x2004 || ret == 0x9009;
    }

    //生成密钥对
    public boolean generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            ret = hsm.generateKeyPair(aliasPrivateKey, algorithm, keySize);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //删除密钥对
    public boolean deleteKeyPair(String aliasPrivateKey) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            ret = hsm.deleteKeyPair(aliasPrivateKey);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //生成随机数
    public byte[] generateRandom(int length) {

        // Rejects more than 1024 bytes before opening the generator; no binder is involved, so
        // this method works even while the service is unbound.
        if (length > MAX_DATA_LEN) {
            Log.e(TAG, "pls keep length <= " + MAX_DATA_LEN);
            return null;
        }

        Gm gm = mPosManager.gm();
        // A negative open result returns null before the buffer is allocated.
        if (mPosManager.gm().open(null, 0) < 0) {
            return null;
        }

        byte[] buf = new byte[length];

        int ret = gm.getRand(buf.length, buf);
        gm.close();
        // A non-negative getRand result returns the filled buffer; a negative one yields null.
        return ret >= 0 ? buf : null;
    }

    //查询证书列表
    public String[] queryCertificates(int certType) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return null;
        }

        String[] list = null;
        try {
            list = hsm.queryCertificates(certType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return list;
    }

    //获取证书
    public byte[] getCertificate(int certType, String alias, int dataFormat) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return null;
        }

        byte[] cert = null;
        try {
            cert = hsm.getCertificate(certType, alias, dataFormat);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return cert;
    }

    //删除证书
    public boolean deleteCertificate(int certType, String alias) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            ret = hsm.deleteCertificate(certType, alias);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //生成CSR
    public byte[] generateCSR(String aliasPrivateKey, X500Principal x500Principal) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return null;
        }

        byte[] csr = null;
        try {
            // The principal travels as its RFC 2253 name, turned into bytes with the platform
            // default charset.
            csr = hsm.generateCSR(aliasPrivateKey, x500Principal.getName().getBytes());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return csr;
    }

    //上传私钥证书
    public boolean injectPrivateKey(byte[] bufCert, int dataFormat) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            // Uses the fixed aliases "client2048" and "pk2048", which makes this the same as
            // injectPublicKeyCertificate with those two arguments preset.
            ret = hsm.injectPublicKeyCertificate("client2048", "pk2048", bufCert, dataFormat);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //上传公钥证书
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            ret = hsm.injectPublicKeyCertificate(alias, aliasPrivateKey, bufCert, dataFormat);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //上传根证书
    public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return false;
        }

        boolean ret = false;
        try {
            ret = hsm.injectRootCertificate(certType, alias, bufCert, dataFormat);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //加密
    public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return null;
        }

        byte[] cipher = null;
        try {
            cipher = hsm.encrypt(algorithm, aliasPrivateKey, bufPlain);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return cipher;
    }

    //解密
    public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) {

        IHSMAidlInterface hsm = ihsmAidlInterface;
        if (hsm == null) {
            return null;
        }

        byte[] plain = null;
        try {
            plain = hsm.decrypt(algorithm, aliasPrivateKey, bufCipher);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return plain;
    }
}
