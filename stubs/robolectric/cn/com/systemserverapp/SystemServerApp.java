package cn.com.systemserverapp;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import cn.com.lornelix.config.MyIpConfiguration;
import cn.com.lornelix.hsm.IHSMAidlInterface;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * Stand-in for the terminal's system app, package cn.com.systemserverapp: its system service
 * (action cn.com.systemserverapp.systemappservice), its HSM service (action cn.com.lornelix.hsm)
 * and its HSM content provider (authority com.melmerio.smartpos.hsm), which install() registers
 * with Robolectric for a run. The system service keeps the settings it is given (key locks, mobile
 * data, APNs, IP settings), answers usage statistics from UsageStatsManager and takes install and
 * update requests for files that exist; reboot and factory reset only count or forget. The HSM
 * keeps RSA key pairs and certificates in memory, encrypts with a pair's public key, decrypts with
 * its private key and signs PKCS#10 requests.
 */
public final class SystemServerApp {
    private static final long CAPACITY = 83886080;
    private static final Map<String, KeyPair> keyPairs = new HashMap<>();
    private static final Map<String, byte[]> certificates = new TreeMap<>();

    private SystemServerApp() {
    }

    /** Registers both services and the HSM provider, with an empty key store. */
    public static SystemService install(Application app) {
        keyPairs.clear();
        certificates.clear();
        SystemService system = new SystemService(app);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("cn.com.systemserverapp.systemappservice").setPackage("cn.com.systemserverapp"),
                new ComponentName("cn.com.systemserverapp", "SystemAppService"), system);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("cn.com.lornelix.hsm").setPackage("cn.com.systemserverapp"),
                new ComponentName("cn.com.systemserverapp", "HsmService"), new HsmService());
        Robolectric.setupContentProvider(HsmProvider.class, "com.melmerio.smartpos.hsm");
        return system;
    }

    /** The system service's binder, with the settings it holds. */
    public static final class SystemService extends ISystemAppAidlInterface.Stub {
        private final Context context;
        public boolean homeDisabled;
        public boolean menuDisabled;
        public boolean notifyDisabled;
        public boolean statusbarDisabled;
        public boolean tracking;
        public int reboots;
        public final List<ContentValues> apns = new ArrayList<>();
        public final List<String> installed = new ArrayList<>();
        public final List<String> uninstalled = new ArrayList<>();
        private final Map<Integer, Boolean> dataEnabled = new HashMap<>();
        private int defaultSubId = 1;
        public int defaultApn = -1;
        private MyIpConfiguration ip = new MyIpConfiguration();

        SystemService(Context context) {
            this.context = context;
        }

        public int addApn(ContentValues values) {
            apns.add(values);
            return apns.size();
        }

        public void disableHome(boolean disable) {
            homeDisabled = disable;
        }

        public void disableMenu(boolean disable) {
            menuDisabled = disable;
        }

        public void disableNotify(boolean disable) {
            notifyDisabled = disable;
        }

        public void disableStatusbar(boolean disable) {
            statusbarDisabled = disable;
        }

        public boolean getDataEnabled() {
            return getDataEnabled1(defaultSubId);
        }

        public boolean getDataEnabled1(int subId) {
            return dataEnabled.getOrDefault(subId, false);
        }

        public void setDataEnabled(boolean enabled) {
            setDataEnabled2(defaultSubId, enabled);
        }

        public void setDataEnabled2(int subId, boolean enabled) {
            dataEnabled.put(subId, enabled);
        }

        public int getDefaultDataSubId() {
            return defaultSubId;
        }

        public void setDefaultDataSubId(int subId) {
            defaultSubId = subId;
        }

        public boolean setDefaultApn(int apnId) {
            if (apnId < 1 || apnId > apns.size()) {
                return false;
            }
            defaultApn = apnId;
            return true;
        }

        public MyIpConfiguration getConfiguration() {
            return ip;
        }

        public List<UsageStats> queryUsageStats(int interval, long begin, long end) {
            return context.getSystemService(UsageStatsManager.class).queryUsageStats(interval, begin, end);
        }

        public int installApp(String path, String installer) {
            if (!new File(path).isFile()) {
                return -1;
            }
            installed.add(path);
            return 1;
        }

        public void unInstallApp(String packageName) {
            uninstalled.add(packageName);
        }

        public int updateAndroid(String path) {
            return new File(path).isFile() ? 1 : -1;
        }

        public void reboot() {
            reboots++;
        }

        public void resetFactory() {
            apns.clear();
            dataEnabled.clear();
            ip = new MyIpConfiguration();
        }

        public void saveDhcpConfig() {
            ip = new MyIpConfiguration();
        }

        public int saveStaticConfig(String ipAddr, String gateway, String netMask, String dns) {
            ip = new MyIpConfiguration();
            ip.dhcp = false;
            ip.ipAddress = ipAddr;
            ip.gateway = gateway;
            ip.netMask = netMask;
            ip.dns = dns;
            return 1;
        }

        public void Trackstart() {
            tracking = true;
        }

        public void Trackstop() {
            tracking = false;
        }
    }

    /** The HSM service's binder. */
    static final class HsmService extends IHSMAidlInterface.Stub {
        public void resetKeyStore() {
            synchronized (SystemServerApp.class) {
                keyPairs.clear();
                certificates.clear();
            }
        }

        public long getFreeSpace() {
            synchronized (SystemServerApp.class) {
                long used = 0;
                for (KeyPair pair : keyPairs.values()) {
                    used += pair.getPrivate().getEncoded().length + pair.getPublic().getEncoded().length;
                }
                for (byte[] cert : certificates.values()) {
                    used += cert.length;
                }
                return CAPACITY - used;
            }
        }

        public boolean generateKeyPair(String alias, int algorithm, int keySize) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                synchronized (SystemServerApp.class) {
                    keyPairs.put(alias, pair);
                }
                return true;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            }
        }

        public boolean deleteKeyPair(String alias) {
            synchronized (SystemServerApp.class) {
                return keyPairs.remove(alias) != null;
            }
        }

        public String[] queryCertificates(int certType) {
            List<String> aliases = new ArrayList<>();
            synchronized (SystemServerApp.class) {
                for (String name : certificates.keySet()) {
                    if (name.startsWith(certType + ":")) {
                        aliases.add(name.substring(name.indexOf(':') + 1));
                    }
                }
            }
            return aliases.toArray(new String[0]);
        }

        /** DER (format 1) or PEM (format 0). */
        public byte[] getCertificate(int certType, String alias, int dataFormat) {
            byte[] der;
            synchronized (SystemServerApp.class) {
                der = certificates.get(certType + ":" + alias);
            }
            if (der == null || dataFormat == 1) {
                return der;
            }
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                    + "-----END CERTIFICATE-----\n";
            return pem.getBytes(StandardCharsets.US_ASCII);
        }

        public boolean deleteCertificate(int certType, String alias) {
            synchronized (SystemServerApp.class) {
                return certificates.remove(certType + ":" + alias) != null;
            }
        }

        public byte[] generateCSR(String alias, byte[] dn) {
            KeyPair pair;
            synchronized (SystemServerApp.class) {
                pair = keyPairs.get(alias);
            }
            if (pair == null) {
                return null;
            }
            try {
                CertificationRequestInfo info = new CertificationRequestInfo(
                        new X500Name(new String(dn, StandardCharsets.UTF_8)),
                        SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), new DERSet());
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(pair.getPrivate());
                signature.update(info.getEncoded(ASN1Encoding.DER));
                return new CertificationRequest(info,
                        new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
                        new DERBitString(signature.sign())).getEncoded(ASN1Encoding.DER);
            } catch (Exception e) {
                return null;
            }
        }

        public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {
            synchronized (SystemServerApp.class) {
                if (!keyPairs.containsKey(aliasPrivateKey)) {
                    return false;
                }
            }
            return injectRootCertificate(2, alias, bufCert, dataFormat);
        }

        /** Keeps the certificate (PEM or DER) in DER, if it parses as X.509. */
        public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {
            try {
                byte[] der = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(bufCert)).getEncoded();
                synchronized (SystemServerApp.class) {
                    certificates.put(certType + ":" + alias, der);
                }
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        public byte[] encrypt(int algorithm, String alias, byte[] plain) {
            return rsa(Cipher.ENCRYPT_MODE, alias, plain);
        }

        public byte[] decrypt(int algorithm, String alias, byte[] cipher) {
            return rsa(Cipher.DECRYPT_MODE, alias, cipher);
        }

        private static byte[] rsa(int mode, String alias, byte[] data) {
            KeyPair pair;
            synchronized (SystemServerApp.class) {
                pair = keyPairs.get(alias);
            }
            if (pair == null) {
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }

    /** The HSM's content provider: the same operations, arguments and answers in Bundles ("ret"). */
    public static final class HsmProvider extends ContentProvider {
        private final HsmService hsm = new HsmService();

        @Override
        public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            String alias = in.getString("alias");
            String key = in.getString("aliasPrivateKey");
            int type = in.getInt("certType");
            int format = in.getInt("dataFormat");
            switch (method) {
                case "resetKeyStore":
                    hsm.resetKeyStore();
                    break;
                case "getFreeSpace":
                    out.putLong("ret", hsm.getFreeSpace());
                    break;
                case "generateKeyPair":
                    out.putBoolean("ret", hsm.generateKeyPair(key, in.getInt("algorithm"), in.getInt("keySize")));
                    break;
                case "deleteKeyPair":
                    out.putBoolean("ret", hsm.deleteKeyPair(key));
                    break;
                case "queryCertificates":
                    out.putStringArray("ret", hsm.queryCertificates(type));
                    break;
                case "getCertificate":
                    out.putByteArray("ret", hsm.getCertificate(type, alias, format));
                    break;
                case "deleteCertificate":
                    out.putBoolean("ret", hsm.deleteCertificate(type, alias));
                    break;
                case "generateCSR":
                    out.putByteArray("ret", hsm.generateCSR(key, in.getByteArray("x500Principal")));
                    break;
                case "injectPublicKeyCertificate":
                    out.putBoolean("ret", hsm.injectPublicKeyCertificate(alias, key, in.getByteArray("bufCert"), format));
                    break;
                case "injectRootCertificate":
                    out.putBoolean("ret", hsm.injectRootCertificate(type, alias, in.getByteArray("bufCert"), format));
                    break;
                case "encrypt":
                    out.putByteArray("ret", hsm.encrypt(in.getInt("algorithm"), key, in.getByteArray("bufPlain")));
                    break;
                case "decrypt":
                    out.putByteArray("ret", hsm.decrypt(in.getInt("algorithm"), key, in.getByteArray("bufCipher")));
                    break;
                default:
                    return null;
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
