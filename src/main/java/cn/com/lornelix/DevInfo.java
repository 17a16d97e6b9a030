/*
 * Reads and updates POS terminal information. Most hardware values go through a shared PosManager,
 * which fills a byte buffer the caller supplies and returns a byte count or a negative error code.
 * The rest come from Android Build fields, system properties and TelephonyManager. Buffer-based
 * getters keep only the returned count of bytes and turn zero or negative counts into null.
 * checkModuleStatus opens and closes the printer and the contactless reader to probe them, and
 * reports the other listed modules as normal without any hardware call. The signed state is one of
 * two byte markers: setDevSignedStatus writes it and getDevSignedStatus reads it back and
 * classifies it.
 */
package cn.com.lornelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.lornelix.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * 获取设备信息相关
 */
public final class DevInfo {
    /**
     * Read only by the printer probe in checkModuleStatus; it stays null when the no-argument
     * constructor is used.
     */
    private Context mContext;
    /**
     * Shared handle that most of the device getters and setters in this class call through; both
     * constructors create it.
     */
    private PosManager mPosManager;
    /**
     * The only device result that updateSystemTime treats as success; any other value makes it
     * return false.
     */
    private static final int CMD_SUCCESS = 1;
    private static final int ERRORTYPE = -1;
    /**
     * Set only in the Context constructor; getICCID and getIMSI read from it.
     */
    private TelephonyManager telephonyManager;

    /**
     * 模块不支持的状态值
     */
    public static final int MODULE_NOT_SUPPORT = -1;
    /**
     * 模块异常
     */
    public static final int MODULE_STATUS_ERROR = 1;
    /**
     * 模块正常
     */
    public static final int MODULE_STATUS_NORMAL = 0;
    /**
     * 表示要访问打印机
     */
    public static final int MODULE_PRINTER = 0;
    /**
     * 表示要访问密码键盘
     */
    public static final int MODULE_PINPAD = 2;
    /**
     * 表示要访问磁条卡
     */
    public static final int MODULE_MSCR = 1;
    /**
     * 表示要访问非接触卡
     */
    public static final int MODULE_RFCARD = 3;
    /**
     * 表示要访问接触式智能卡
     */
    public static final int MODULE_ICCARD = 4;
    /**
     * 表示要访问蜂鸣器
     */
    public static final int MODULE_BUZZER = 5;
    /**
     * 表示要访问内置psam卡
     */
    public static final int MODULE_PSAM = 6;
    /**
     * 表示要访问补光灯设
     */
    public static final int MODULE_BACKSRC = 7;
    /**
     * 表示要访问屏幕
     */
    public static final int MODULE_SCREEN = 8;
    /**
     * 表示要访问音频
     */
    public static final int MODULE_MIC = 9;
    /**
     * 表示要访问SD卡
     */
    public static final int MODULE_SDCARD = 10;
    /**
     * 表示要访问USB模块
     */
    public static final int MODULE_USB = 11;
    /**
     * 表示要访问GMS模块
     */
    public static final int MODULE_3G = 12;
    /**
     * 表示要访问WIFI模块
     */
    public static final int MODULE_WIFI = 13;
    /**
     *  表示要访问以太网模块
     */
    public static final int MODULE_ETHERNET = 14;
    /**
     * 表示要访问串口模块
     */
    public static final int MODULE_COM = 15;
    /**
     * 表示要访问HDMI模块
     */
    public static final int MODULE_HDMI = 16;
    /**
     * 表示要访问摄像头模块
     */
    public static final int MODULE_CAMERA = 17;
    /**
     * 表示要访问操作模块
     */
    public static final int MODULE_OS = 18;
    /**
     * 表示要访问存储器模块
     */
    public static final int MODULE_STORAGE = 19;
    /**
     * 表示要访问开机模块
     */
    public static final int MODULE_POWERON = 20;
    /**
     * 表示要访问关机模块
     */
    public static final int MODULE_POWEROFF = 21;
    /**
     * 表示要访问休眠模块
     */
    public static final int MODULE_HIBERNATE = 22;
    /**
     * 表示要访问唤醒模块
     */
    public static final int MODULE_WAKEUP = 23;


    /**
     * Marker written for the SIGNED state and compared with what the device returns; its 4-byte
     * length is passed along when writing.
     */
    private byte[] signed = new byte[]{0x53, 0x49, 0x47, 0x4E};
    /**
     * Marker for the UNSIGN state; at 6 bytes it is the longer marker, which is why
     * getDevSignedStatus reads into a 6-byte buffer.
     */
    private byte[] unsign = new byte[]{0x4E, 0x4F, 0x53, 0x49, 0x47, 0x4E};

    /**
     * Leaves mContext and telephonyManager null, so the printer probe and the telephony getters
     * rely on the Context constructor.
     */
    protected DevInfo() {
        mPosManager = PosManager.create();
    }

    protected DevInfo(Context context) {
        mPosManager = PosManager.create();
        mContext = context;
        // The telephony service is looked up once here and reused by the later telephony getters.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 获取终端信息，仅KT7909与A90机型会写入数据
     *
     * @param termInfo 输出缓冲区，长度至少40字节
     */
    public void GetTermInfo(byte[] termInfo) {
        // A buffer shorter than 40 bytes is rejected before the model is checked, even for models
        // that would receive no data.
        if (termInfo.length < 40) {
            throw new RuntimeException("out_info lenth " + termInfo.length + "too small");
        }
        // Chooses by Build.MODEL; for any other model the method returns without writing, so the
        // caller's existing bytes remain.
        String model = getModel();
        switch (model) {
            case "KT7909":
            case "A90":
                // Builds a fixed 40-byte profile in a fresh array, where every unset position is
                // zero, then copies it over the first 40 bytes of the caller's buffer; bytes past
                // 40 are left untouched.
                byte[] info = new byte[40];
                info[0] = 36;
                info[6] = 32;
                info[7] = 32;
                info[8] = 1;
                info[9] = 1;
                info[10] = 1;
                info[11] = 1;
                info[12] = 1;
                info[13] = 1;
                info[15] = 1;
                info[16] = 1;
                info[18] = 1;
                info[19] = 1;
                info[29] = 1;
                info[31] = 1;
                info[32] = 1;
                info[33] = 1;
                info[34] = 1;
                System.arraycopy(info, 0, termInfo, 0, 40);
                break;
            default:
                break;
        }
    }

    /**
     * 检测模块状态
     *
     * @param module 模块ID
     * @return MODULE_NOT_SUPPORT 该模块不支持
     * <br>MODULE_STATUS_ERROR 该模块异常
     * <br>MODULE_STATUS_NORMAL 该模块正常
     */
    public int checkModuleStatus(int module) {
        // Starts as not supported, so MODULE_ETHERNET, MODULE_HDMI and any unknown id fall through
        // to default and return -1.
        int ret = MODULE_NOT_SUPPORT;
        switch (module) {
            case MODULE_PRINTER:
                // Creates a fresh PosManager for the probe instead of using the shared field; the
                // printer is obtained with mContext.
                PosManager posManager = PosManager.create();
                Printer printer = posManager.printer(mContext);
                ret = printer.open();
                // Positive codes and the two listed negative codes all count as a working module.
                // For example, -111 is closed and reported as 0, while -112 is reported as 0
                // without calling close. Anything else, such as -1, is logged and reported as 1.
                if (ret > 0 || ret == -112 || ret == -111) {
                    if (ret != -112) {
                        printer.close();
                    }
                    ret = MODULE_STATUS_NORMAL;
                } else {
                    Log.d("PosManager", "open printer module error, code = " + ret);
                    ret = MODULE_STATUS_ERROR;
                }
                break;
            case MODULE_SCREEN:
            case MODULE_MSCR:
            case MODULE_PINPAD:
            case MODULE_ICCARD:
            case MODULE_BUZZER:
            case MODULE_PSAM:
            case MODULE_BACKSRC:
            case MODULE_MIC:
            case MODULE_SDCARD:
            case MODULE_USB:
            case MODULE_3G:
            case MODULE_WIFI:
            case MODULE_COM:
            case MODULE_CAMERA:
            case MODULE_OS:
            case MODULE_STORAGE:
            case MODULE_POWERON:
            case MODULE_POWEROFF:
            case MODULE_HIBERNATE:
            case MODULE_WAKEUP:
                // These modules are reported normal without any hardware call.
                ret = MODULE_STATUS_NORMAL;
                break;
            case MODULE_RFCARD:
                PosManager posManager3 = PosManager.create();
                Contactless contactless = posManager3.contactless();
                // Uses the same rule as the printer: positive, -111 or -112 means normal, and
                // close(0) is skipped only for -112.
                ret = contactless.open(null);
                if (ret > 0 || ret == -112 || ret == -111) {
                    if (ret != -112) {
                        contactless.close(0);
                    }
                    ret = MODULE_STATUS_NORMAL;
                } else {
                    Log.d("PosManager", "open rfcard module error, code = " + ret);
                    ret = MODULE_STATUS_ERROR;
                }
                break;
            default:
                break;
        }
        return ret;
    }


    /**
     * 查询OS内核版本号
     *
     * @return String 内核版本信息
     * @deprecated 已废弃
     */
    @Deprecated
    public String getAndroidKernelVersion() {
        // Starts empty, so a failure before any output is read returns an empty string.
        String proVersion = "";
        String cmd = "/system/bin/cat";
        String filePath = "/proc/version";
        String[] cmdArgs = {cmd, filePath};
        ProcessBuilder procBuilder = new ProcessBuilder(cmdArgs);

        procBuilder.directory(new File("/system/bin/"));
        // Because stderr is merged into stdout, any error text from cat also ends up in the
        // result.
        procBuilder.redirectErrorStream(true);
        try {
            Process process = procBuilder.start();
            InputStream in = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr, 8 * 1024);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, so output with several lines becomes a
                // single line.
                proVersion += line;
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("DevInfo", "----Linux Kernal is :" + proVersion);
        return proVersion;
    }

    /**
     * 获取android操作系统版本号
     *
     * @return String 类似4.0.1 4.1.1等
     * @deprecated 已废弃
     */
    @Deprecated
    public String getAndroidOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取银行版本
     *
     * @return 银行版本
     */
    public String getBankInfo() {
        // The null default means the method returns null when the property is not set.
        return SystemProperties.get("ro.device.bank", null);
    }

    /**
     * 获取按钮电池电压
     *
     * @return 按钮电池电压，返回浮点类型；出错时返回负的错误码
     */
    public float getButtonBatteryVoltage() {
        byte[] voltage = new byte[2];
        int ret = mPosManager.devInfoGetBtnBatteryVoltage(voltage);
        // A negative device code is returned as the float itself (for example, -3 becomes -3.0f),
        // so callers detect errors by the sign.
        if (ret < 0) {
            return ret;
        }
        // The two bytes form a little-endian millivolt count that is converted to volts. For
        // example, bytes {0xB8, 0x0B} give 0x0BB8 = 3000, so 3.0 is returned.
        return (float) ((((voltage[1] & 0xff) << 8) + (voltage[0] & 0xff)) / 1000.0);
    }

    /**
     * 获取CSN
     *
     * @return 返回字符串类型CSN
     */
    public String getCSN() {
        // The 256-byte buffer limits how much the driver can write; the bytes are decoded with the
        // platform default charset.
        byte[] csn = new byte[256];
        int ret = mPosManager.devInfoGetCSN(csn);
        // ret is the byte count the driver wrote. At most the first 14 characters of that text are
        // returned.
        if (ret > 0) {
            String text = new String(Arrays.copyOf(csn, ret));
            return text.substring(0, Math.min(14, text.length()));
        }
        else
            return null;
    }

    /**
     * 查询证书信息
     *
     * @return X509Certificate 返回X.509类型的证书
     */
    public X509Certificate getCert() {
        X509Certificate x509Certificate = null;

        // A null certificate list returns null, while a list with no client certificates throws
        // instead.
        CertList cert = PosManager.create().cert().getCertList();
        if (cert == null) {
            return null;
        }

        if (cert.getClientCertList().length <= 0) {
            // 检查证书是否存在
            throw new RuntimeException("no cert exist!");
        }

        // The certificate parsed is the trust root at index 2, not an entry of the client list
        // checked above; a CertificateException is printed and the method returns null.
        byte[] tmp = PosManager.create().cert().getClientTrustRootCert(2);
        try {
            x509Certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(tmp));
            return x509Certificate;
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取证书名称
     *
     * @return String 返回证书名称＿
     */
    public String getCertName() {
        X509Certificate cert = getCert();
        // The serial number is returned as a decimal string; null is passed on when getCert
        // returns null, and a RuntimeException thrown by getCert is not caught.
        return (cert == null) ? null : String.valueOf(cert.getSerialNumber());
    }

    /**
     * 获取证书版本号
     *
     * @return String 返回证书版本号
     */
    public String getCertVersion() {
        X509Certificate cert = getCert();
        // getVersion gives the certificate's version number, for example 3 for a v3 certificate;
        // the result is null when getCert returns null.
        return (cert == null) ? null : String.valueOf(cert.getVersion());
    }

    /**
     * 获取DTEA设备联网许可证
     *
     * @return DTEA设备联网许可证   返回字符串
     */
    public String getDTEAccessToNetworkLicence() {
        // Returns a fixed licence string for the two listed models only; every other model throws.
        String modal = getModel();
        switch (modal) {
            case "KT7909":
            case "A90":
                return "17-A225-170266";
            default:
                throw new RuntimeException("UNKNOW DEVICE");
        }
    }

    /**
     * UNKOWN covers both device errors and marker bytes that match neither stored marker.
     */
    public enum Type {
        SIGNED, UNSIGN, UNKOWN
    }

    /**
     * Exposes the classified state together with the raw result code: the byte count on success,
     * or the negative device code on error.
     */
    public interface DevSignedStatusInterface {
        Type getStatusType();

        int getResultCode();
    }

    /**
     * Immutable holder behind DevSignedStatusInterface; as a non-static inner class, each instance
     * keeps a reference to its enclosing DevInfo.
     */
    private class DevSignedStatus implements DevSignedStatusInterface {

        private Type statusType;
        private int resultCode;

        public DevSignedStatus(Type statusType, int resultCode) {
            this.statusType = statusType;
            this.resultCode = resultCode;
        }

        @Override
        public Type getStatusType() {
            return statusType;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

    }

    /**
     * Compares whole arrays, so the length must match exactly: the 4-byte marker gives SIGNED, the
     * 6-byte marker gives UNSIGN, and anything else gives UNKOWN. The length is carried unchanged
     * as the result code.
     */
    private DevSignedStatusInterface checkStatusType(byte[] status, int length) {
        if (Arrays.equals(status, signed)) {
            return new DevSignedStatus(Type.SIGNED, length);
        } else if (Arrays.equals(status, unsign)) {
            return new DevSignedStatus(Type.UNSIGN, length);
        }

        return new DevSignedStatus(Type.UNKOWN, length);
    }

    /**
     * 获取设备是否上电签名
     *
     * @return {@link DevSignedStatus} DevSignedStatus 类型状态<br>
     * UNKOWN 表示发生错误<br>
     * UNSIGN 表示未签名<br>
     * SIGNED 表示已经签名<br>
     */

    public DevSignedStatusInterface getDevSignedStatus() {

        // Sized for the longer marker so that either marker fits.
        byte[] out = new byte[6];
        int ret = mPosManager.devInfoGetDevSignedStatus(out);
        if (ret < 0) {
            return new DevSignedStatus(Type.UNKOWN, ret);
        } else {
            // Trims to the reported count so the 4-byte marker can match. A count above 6 pads
            // with zeros and is classified UNKOWN, and a count of 0 gives an empty array that
            // matches neither marker.
            out = Arrays.copyOf(out, ret);
        }
        return checkStatusType(out, ret);
    }

    /**
     * 获取固件版本号
     *
     * @return String 版本号
     */
    @Deprecated
    public String getFirmwareVersion() {
        return Build.DISPLAY;
    }

    /**
     * 获取设备硬件信息intent
     *
     * @return Intent 返回Intent变量
     */
    public Intent getHWDetectionIntent() {
        // The action is limited to the settings package, so only that app can resolve it; the
        // caller must start the intent.
        Intent intent2 = new Intent("com.android.settings.DETECTION_SETTINGS");
        intent2.setPackage("com.android.settings");
        return intent2;
    }

    /**
     * 获取硬件维护相关
     *
     * @return Intent 返回Intent变量
     */
    public Intent getHWMaintainIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is explicit, so the intent resolves only when that exact package and
        // activity are installed.
        ComponentName componentName = new ComponentName("com.meig.validationtools", "com.meig" + ".validationtools" + ".VolidationToolsMainActivity");
        intent.setComponent(componentName);
        return intent;
    }

    /**
     * 获取硬件版本号
     *
     * @return String 返回字符串类型
     */
    public String getHardwareVersion() {
        byte[] hwStr = new byte[256];
        int ret = mPosManager.devInfoGetHardVersion(hwStr);
        // A zero or negative count gives null; the text is trimmed, unlike in getVOSBootVersion.
        if (ret > 0)
            return new String(Arrays.copyOf(hwStr, ret)).trim();
        else
            return null;
    }

    /**
     * 获取ICCID号
     *
     * @return String 返回ICCID号
     * @deprecated 已废弃，请使用telephonyManager的getSimSerialNumber替代
     */
    @Deprecated
    public String getICCID() {
        return telephonyManager.getSimSerialNumber();
    }

    /**
     * 获取IMSI号
     *
     * @return String 返回IMSI号
     * @deprecated 已废弃，请使用telephonyManager的getSubscriberId替代
     */
    @Deprecated
    public String getIMSI() {
        return telephonyManager.getSubscriberId();
    }

    /**
     * 获取手持终端生产商
     *
     * @return String 手持终端生产商
     * @deprecated 已废弃
     */
    @Deprecated
    public String getManufacture() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取手持终端型号
     *
     * @return String 终端型号
     * @deprecated 已废弃
     */
    @Deprecated
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取OTA版本号
     *
     * @return 返回OTA版本号
     */
    public String getOTAVersion() {
        // Returns null when the property is missing.
        String otaVersion = SystemProperties.get("ro.product.version",
                null);
        return otaVersion;
    }

    /**
     * 获取ROM版本号
     *
     * @return String ROM版本号
     * @deprecated 已废弃
     */
    @Deprecated
    public String getROMVerion() {
        return Build.DISPLAY;
    }

    /**
     * 获取SDK版本号
     *
     * @return String 返回SDK版本号
     */
    public String getSDKVersion() {
        return mPosManager.devInfoGetSDKVersion();
    }

    /**
     * 获取安全级别时间
     *
     * @return 安全级别时间
     */
    public long getSETime() {
        return mPosManager.devInfoGetSeTime();
    }

    /**
     * 获取SN号
     *
     * @return String SN字符串
     */
    public String getSN() {
        // Delegates to the deprecated getSerialNo, so both methods return Build.SERIAL.
        return getSerialNo();
    }

    /**
     * 获取SN号
     *
     * @return String SN字符串
     * @deprecated 已废弃，请使用getSN方法
     */
    @Deprecated
    public String getSerialNo() {
        return Build.SERIAL;
    }

    /**
     * 获取VOS boot版本号
     *
     * @return String VOS boot版本号
     */
    public String getVOSBootVersion() {
        byte[] vosBootStr = new byte[256];
        int ret = mPosManager.devInfoGetVosBootVersion(vosBootStr);
        // Not trimmed, so any trailing whitespace from the device stays in the string.
        if (ret > 0)
            return new String(Arrays.copyOf(vosBootStr, ret));
        else
            return null;
    }

    /**
     * 获取VOS版本号
     *
     * @return String VOS版本号
     */
    public String getVOSVersion() {
        byte[] vosStr = new byte[256];
        int ret = mPosManager.devInfoGetVosVersion(vosStr);
        if (ret > 0)
            return new String(Arrays.copyOf(vosStr, ret)).trim();
        else
            return null;
    }

    protected int setCSN(String csn) {
        // Six '0' characters are appended before encoding; for example, "ABC" is sent as the 9
        // bytes of "ABC000000".
        csn = csn + "000000";
        byte[] csnBytes;
        // Encoded with the platform default charset; the byte length, not the character count, is
        // passed to the device.
        csnBytes = csn.getBytes();
        return mPosManager.devInfoSetVosCSN(csnBytes, csnBytes.length);
    }

    /**
     * 设置跟新上电状态
     *
     * @param signedStatus 上电状态
     * @return int 1表示成功，小于1表示失败
     */
    public int setDevSignedStatus(Type signedStatus) {
        // UNKOWN and null skip the device call and return -1.
        int ret = -1;
        if (signedStatus == Type.SIGNED) {
            ret = mPosManager.devInfoSetDevSignedStatus(signed, signed.length);
        } else if (signedStatus == Type.UNSIGN) {
            ret = mPosManager.devInfoSetDevSignedStatus(unsign, unsign.length);
        }
        return ret;
    }

    /**
     * 设置时区（未实现，始终返回false）
     *
     * @param tz `TZ`时区名称字符串或`GMT±小时`(如:"CST-8")
     */
    public boolean updateSystimeTimezone(String tz) {
        // tz is ignored.
        return false;
    }

    /**
     * 更新系统时间
     *
     * @param date 8位日期 格式为"yyyyMMdd"
     * @param time 6位时间 格式为"HHmmss"
     * @return 成功与否
     */
    public boolean updateSystemTime(String date, String time) throws ParseException {
        if (date == null || time == null) {
            // Checks for null explicitly so the message names both arguments.
            throw new NullPointerException("date and time should not be null!");
        }
        String str = date + time;
        // The regex checks only digits and ranges: years 1900-2099, months 01-12, days 01-31,
        // hours 00-23, minutes and seconds 00-59. It cannot reject impossible days such as
        // 20230231.
        if (!str.matches("^((?:19|20)\\d\\d)" + "(0[1-9]|1[012])" + "(0[1-9]|[12][0-9]|3[01])"
                + "(0\\d|1\\d|2[0-3])"     //00-23 小时
                + "(0\\d|[1-5]\\d)"        //00-59 分钟
                + "(0\\d|[1-5]\\d)$")) { //00-59 秒
            throw new IllegalArgumentException("date should be yyyyMMdd, time should be HHmmss");
        }

        // Parsing uses the default time zone, so the resulting milliseconds depend on the zone set
        // on the device.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        //不允许日期时间解析的“宽容”策略。严格解析要求输入的字符串必须和格式中一致，不能多，也不能少。
        simpleDateFormat.setLenient(false);
        // With lenient parsing off, a date the regex accepts but the calendar lacks, such as
        // February 31, throws ParseException instead of rolling into March.
        Date d = simpleDateFormat.parse(date + time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // Narrows the regex's year range: "19991231235959" passes both the regex and the parse but
        // is rejected here with IllegalArgumentException.
        if (2000 > calendar.get(Calendar.YEAR) || 2037 < calendar.get(Calendar.YEAR)) {
            throw new IllegalArgumentException("year " + calendar.get(Calendar.YEAR) + " is not allowed, it must between 2000 and 2037!");
        }
        boolean ret = false;
        int result = mPosManager.devInfoUpdateSysTime(calendar.getTimeInMillis());
        // Only a device result of exactly 1 counts as success; 0 or a negative code gives false.
        if (result == CMD_SUCCESS) {
            ret = true;
        }

        return ret;
    }
}
