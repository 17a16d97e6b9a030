/*
 * Forwards hardware security module requests to a content provider at a fixed authority, using one
 * ContentResolver.call per operation. The method name is the call name and the arguments are
 * packed into a Bundle. Each result is read from the returned Bundle under the key "ret", as a
 * boolean, long, byte array or string array depending on the operation. Key pairs, certificates,
 * CSRs and encrypt/decrypt all go through the provider, while tamper status and random bytes come
 * straight from PosManager. The only shared state is the ContentResolver obtained once in the
 * constructor.
 */
package cn.com.lornelix;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import javax.security.auth.x500.X500Principal;

public class HSM {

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

    /**
     * Authority for every provider call in this class; Uri.parse runs again on each call rather
     * than being cached.
     */
    private static final String HSM_CONTENT_URL = "content://com.melmerio.smartpos.hsm";
    private static final String TAG = "HSM";
    //单次最大数据长度
    private static final int MAX_DATA_LEN = 1024;

    private Context mContext;
    /**
     * Taken from the context once and reused by every provider call; the constructor rejects a
     * null context before reaching it.
     */
    private ContentResolver mContentResolver;

    public HSM(Context context) {
        mContext = context;
        // Fails fast with a RuntimeException, so a null context shows up here rather than as a
        // NullPointerException on getContentResolver.
        if (mContext == null) {
            throw new RuntimeException("Context null");
        }
        mContentResolver = mContext.getContentResolver();
    }

    //reset keyStore
    public void resetKeyStore() {
        Bundle params = new Bundle();
        // Sends an empty extras Bundle and ignores the reply, so the caller gets no indication of
        // whether the reset happened.
        mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "resetKeyStore", null, params);
    }

    //get freeSpace
    public long getFreeSpace() {
        Bundle params = new Bundle();
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "getFreeSpace", null, params);
        // Reads the long stored under "ret"; Bundle.getLong gives 0 when that key is absent.
        return bundle.getLong("ret");
    }

    //检测设备是否被篡改，true为被篡改，false为未被篡改
    public boolean isTampered() {
        PosManager pm = PosManager.create();
        int ret = pm.get_se_status();
        // Reports tampering only for these three status codes from the secure element; every other
        // value, including any error code, reads as not tampered.
        return ret == 0x2002 || ret == 0x2004 || ret == 0x9009;
    }

    //生成密钥对
    public boolean generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) {
        Bundle params = new Bundle();
        params.putString("aliasPrivateKey", aliasPrivateKey);
        params.putInt("algorithm", algorithm);
        params.putInt("keySize", keySize);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "generateKeyPair", null, params);
        return bundle.getBoolean("ret");
    }

    //删除密钥对
    public boolean deleteKeyPair(String aliasPrivateKey) {
        Bundle params = new Bundle();
        params.putString("aliasPrivateKey", aliasPrivateKey);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "deleteKeyPair", null, params);
        return bundle.getBoolean("ret");
    }

    //生成随机数
    public byte[] generateRandom(int length) {
        // Lengths up to and including 1024 pass; 1025 or more logs an error and returns null
        // without touching the generator.
        if (length > MAX_DATA_LEN) {
            Log.e(TAG, "pls keep length <= " + MAX_DATA_LEN);
            return null;
        }
        Gm gm = PosManager.create().gm();
        // A negative result from open is treated as failure and yields null before any buffer
        // is allocated.
        if (PosManager.create().gm().open(null, 0) < 0) {
            return null;
        }
        byte[] buf = new byte[length];
        // The buffer is returned unless getRand reports an error (a negative result). Otherwise
        // the result is null, so callers must check for it.
        int ret = gm.getRand(buf.length, buf);
        gm.close();
        return ret >= 0 ? buf : null;
    }

    //查询证书列表
    public String[] queryCertificates(int certType) {
        Bundle params = new Bundle();
        params.putInt("certType", certType);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "queryCertificates", null, params);
        // Returns whatever string array the provider stored under "ret"; getStringArray yields
        // null if the key is missing.
        return bundle.getStringArray("ret");
    }

    //获取证书
    public byte[] getCertificate(int certType, String alias, int dataFormat) {
        Bundle params = new Bundle();
        params.putInt("certType", certType);
        params.putString("alias", alias);
        params.putInt("dataFormat", dataFormat);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "getCertificate", null, params);
        // The certificate bytes come back under "ret" in the requested format (CERT_FORMAT_PEM or
        // CERT_FORMAT_DER); the result is null when the key is absent.
        return bundle.getByteArray("ret");
    }

    //删除证书
    public boolean deleteCertificate(int certType, String alias) {
        Bundle params = new Bundle();
        params.putInt("certType", certType);
        params.putString("alias", alias);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "deleteCertificate", null, params);
        return bundle.getBoolean("ret");
    }

    //生成CSR
    public byte[] generateCSR(String aliasPrivateKey, X500Principal x500Principal) {
        Bundle params = new Bundle();
        params.putString("aliasPrivateKey", aliasPrivateKey);
        // The principal is sent as its RFC 2253 string from getName, encoded with the platform
        // default charset rather than as DER, so the provider receives that text form.
        params.putByteArray("x500Principal", x500Principal.getName().getBytes());
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "generateCSR", null, params);
        return bundle.getByteArray("ret");
    }

    //上传私钥证书
    public boolean injectPrivateKey(byte[] bufCert, int dataFormat) {
        // Delegates with fixed aliases: the certificate is stored as "client2048" bound to private
        // key alias "pk2048", so callers cannot choose either alias and every call uses that same
        // pair.
        return injectPublicKeyCertificate("client2048", "pk2048", bufCert, dataFormat);
    }

    //上传公钥证书
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {
        Bundle params = new Bundle();
        params.putString("alias", alias);
        params.putString("aliasPrivateKey", aliasPrivateKey);
        params.putByteArray("bufCert", bufCert);
        params.putInt("dataFormat", dataFormat);
        // The boolean under "ret" is the outcome; getBoolean defaults to false when the provider
        // omits it.
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "injectPublicKeyCertificate", null, params);
        return bundle.getBoolean("ret");
    }

    //上传根证书
    public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {
        Bundle params = new Bundle();
        params.putInt("certType", certType);
        params.putString("alias", alias);
        params.putByteArray("bufCert", bufCert);
        params.putInt("dataFormat", dataFormat);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "injectRootCertificate", null, params);
        return bundle.getBoolean("ret");
    }

    //加密
    public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) {
        Bundle params = new Bundle();
        params.putString("aliasPrivateKey", aliasPrivateKey);
        params.putInt("algorithm", algorithm);
        params.putByteArray("bufPlain", bufPlain);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "encrypt", null, params);
        return bundle.getByteArray("ret");
    }

    //解密
    public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) {
        Bundle params = new Bundle();
        params.putString("aliasPrivateKey", aliasPrivateKey);
        params.putInt("algorithm", algorithm);
        params.putByteArray("bufCipher", bufCipher);
        Bundle bundle = mContentResolver.call(Uri.parse(HSM_CONTENT_URL), "decrypt", null, params);
        return bundle.getByteArray("ret");
    }
}
