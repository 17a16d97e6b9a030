/*
 * Keeps one shared ServiceManager that builds and hands out the terminal's device services
 * (beeper, device info, LED, two card services, PIN pad, printer, scanner, GPS, serial port), each
 * constructed from the same Android Context. init records platform and app version data in the
 * PosSettings verifier, probes for optional SDK classes through detectFeatures, then builds any
 * service that is still null and sets initialized. forceinit instead rebuilds every service
 * unconditionally and reports completion through a callback. Every getter refuses with
 * CrashException until one of those two has run, and otherwise returns the cached service,
 * building it if the field is null.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.tormerix.print.DataCollecter;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import app.callback2.ActionCallback;
import app.crash.CrashException;
import app.emv2.ByteUtils2;
import app.emv2.PosSettings;
import app.emv2.VersionCheck;
import app.i18n.LanguageHelper;
import app.log.Logger;

/**
 * The context field assigned and read throughout is not declared here, so it is inherited through
 * ParamChecker, and every service constructor receives it.
 */
public class ServiceManager extends ParamChecker {
    /**
     * Empty until init stores the string PosAccessoryManager reports for version type 5 (logged as
     * the SDK version); forceinit does not touch it.
     */
    public String sdkVersion = "";
    /**
     * Each service field stays null until init or forceinit builds it; the matching getter builds
     * one from the stored context if the field is still null.
     */
    private BeeperService beeper = null;
    private DeviceInfo deviceInfo = null;
    private LedService led = null;
    private CardService2 pboc = null;
    private PinpadBinder pinpad = null;
    private Printer printer = null;
    private ScanService scanner = null;
    private CardService card = null;
    private GpsService gps = null;
    private TtyPort serialPort = null;
    /**
     * initFlag and verifiedFlag are written and read only through their public accessors; no
     * method in this class sets or tests them itself.
     */
    private boolean initFlag = false;
    private boolean verifiedFlag = false;
    /**
     * Created on the first getInstence call; the private constructor leaves that method as the
     * only way to obtain an instance.
     */
    private static ServiceManager instance;
    /**
     * cardReaderFound and securityFound are written only by detectFeatures, which only init calls,
     * so both stay false until init has run.
     */
    private boolean cardReaderFound = false;
    private boolean securityFound = false;
    /**
     * Gate tested by every getter; set to true at the end of init and forceinit and never reset to
     * false in this class.
     */
    private boolean initialized = false;
    private boolean printLibLoaded = false;

    /**
     * Private so that instances come only from getInstence.
     */
    private ServiceManager() {
    }

    /**
     * 实例化一个单例的servicemanager
     */
    @JavascriptInterface
    public static ServiceManager getInstence() {
        // The first call creates the instance and every later call returns that same object, so
        // all callers share its services and flags.
        if (instance == null)
            instance = new ServiceManager();
        return instance;
    }

    /**
     * Version gate consulted first by each getter; as written it returns true, so a getter fails
     * only on the initialized check.
     */
    private boolean checkVersion() throws Exception {
        return true;
    }

    /**
     * Probes optional SDK classes by reflection, so a missing class ends up as a false flag
     * instead of a failure at class load; init calls it after logging the version values.
     */
    private void detectFeatures() {
        // 检测Security接口是否存在
        try {
          // forName throws if the class is absent and getMethod throws if the
          // PedSetKeyEntry(String, byte[]) signature is absent, so securityFound becomes true only
          // when both exist.
          Class.forName("com.pos.sdk.security.PosSecurityManager")
                  .getMethod("PedSetKeyEntry", String.class, byte[].class);
          Logger.logInfo(getClass(), "存在persist安全类接口");
          securityFound = true;

        } catch (ClassNotFoundException e1) {
          e1.printStackTrace();
          Logger.logInfo(getClass(), "不存在PosSecurityManager类");
          securityFound = false;
        } catch (NoSuchMethodException e1) {
          e1.printStackTrace();
          Logger.logInfo(getClass(), "不存在PedSetKeyEntry方法");
          securityFound = false;
        } catch (SecurityException e1) {
          e1.printStackTrace();
          Logger.logInfo(getClass(), "触发SecurityException");
          securityFound = false;
        }

        // 检测是否具有读卡器
        try {
            // Only the class's presence is checked here, with no method lookup.
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            Logger.logInfo(getClass(), "存在PosCardReaderManager类");
            cardReaderFound = true;
            // Below API level 22 the minimum is the 2.0.36 build, at 22 and above the 2.1.36
            // build; because cardReaderFound is set before this call, an exception thrown by
            // requireVersionAtLeast sends control to the catch below, which sets it back to false.
            if (Build.VERSION.SDK_INT < 22) {
                VersionCheck.requireVersionAtLeast("2.0.36_20171110");
            } else {
                VersionCheck.requireVersionAtLeast("2.1.36_20171110");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            cardReaderFound = false;
            Logger.logInfo(getClass(), "不存在PosCardReaderManager类");

        }
    }

    /**
     * 服务初始化
     * 
     * @param context
     *            桌面程序的应用上下文。
     */
    @JavascriptInterface
    public void forceinit(Context context, ActionCallback callback) {
        // Unlike init, this replaces every service with a new instance even if one already exists,
        // and it skips the language, logging, verifier and feature-detection steps, so sdkVersion,
        // cardReaderFound and securityFound keep whatever values they had.
        this.context = context;
        this.beeper = new BeeperService(this.context);
        this.deviceInfo = new DeviceInfo(this.context);
        this.led = new LedService(this.context);
        this.pinpad = new PinpadBinder(this.context);
        this.printer = new Printer(this.context);
        this.pboc = new CardService2(this.context);
        this.scanner = new ScanService(this.context);

        // A failing GpsService constructor is caught and logged, so gps keeps its earlier value
        // (null on a first run) and the rest of initialization still happens.
        try {
            this.gps = new GpsService(context);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(this.getClass(), e.getMessage());
        }
        this.serialPort = new TtyPort(this.context);
        this.card = new CardService(this.context);
        this.initialized = true;
        // Runs after initialized is set, so the callback may call the getters at once; a null
        // callback throws NullPointerException only after all services are built.
        callback.onDone();

    }

    /**
     * 获取BeeperService的服务
     */
    @JavascriptInterface
    public BeeperService getBeeper() throws Exception {
        // All getters follow the same order: version gate, then initialized gate, then return the
        // cached instance or build one.
        if (!checkVersion()) {
            Logger.logError(ServiceManager.class, "getBeeper 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version! "));
        }
        // Thrown when neither init nor forceinit has run yet; LanguageHelper picks between the
        // Chinese and the English text.
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (this.beeper != null)
            return this.beeper;
        else {
            this.beeper = new BeeperService(this.context);
            return this.beeper;
        }
    }

    /**
     * 获取CardService的服务
     */
    @JavascriptInterface
    public CardService getCard() throws Exception {
        // Same gates as getBeeper, except that a failed version gate is logged at info level
        // instead of error level.
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getCard 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // Returns the CardService instance, which is a separate object from the CardService2 that
        // getPboc returns.
        if (this.card != null)
            return this.card;
        else {
            this.card = new CardService(this.context);
            return this.card;
        }
    }

    /**
     * 获取DeviceInfo的服务
     */
    @JavascriptInterface
    public DeviceInfo getDeviceinfo() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getDeviceinfo 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // The DeviceInfo built during initialization is reused on every call.
        if (this.deviceInfo != null)
            return this.deviceInfo;
        else {
            this.deviceInfo = new DeviceInfo(this.context);
            return this.deviceInfo;
        }
    }

    /**
     * 获取GpsService的服务
     */
    @JavascriptInterface
    public GpsService getGPS() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getGPS 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // gps is the one service that can still be null after initialization, because init and
        // forceinit both swallow a failing GpsService constructor; the constructor here has no
        // catch, so a repeat failure reaches the caller.
        if (this.gps != null)
            return this.gps;
        else {
            this.gps = new GpsService(this.context);
            return this.gps;
        }
    }

    /**
     * 获取LedService的服务
     */
    @JavascriptInterface
    public LedService getLed() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getLed 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (this.led != null)
            return this.led;
        else {
            this.led = new LedService(this.context);
            return this.led;
        }
    }

    /**
     * 获取CardService2的服务
     */
    @JavascriptInterface
    public CardService2 getPboc() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getPboc 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // Hands out the CardService2 instance, a different class and object from the one getCard
        // returns.
        if (this.pboc != null)
            return this.pboc;
        else {
            this.pboc = new CardService2(this.context);
            return this.pboc;
        }
    }

    /**
     * 获取PinpadBinder的服务
     */
    @JavascriptInterface
    public PinpadBinder getPinpad() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getPinpad 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // The PinpadBinder is built once and shared by all callers of this getter.
        if (this.pinpad != null)
            return this.pinpad;
        else {
            this.pinpad = new PinpadBinder(this.context);
            return this.pinpad;
        }
    }

    /**
     * 获取Printer的服务
     */
    @JavascriptInterface
    public Printer getPrinter() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getPrinter 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // The same Printer object is returned on every call after initialization.
        if (this.printer != null)
            return this.printer;
        else {
            this.printer = new Printer(this.context);
            return this.printer;
        }
    }

    /**
     * 获取Scan的服务
     */
    @JavascriptInterface
    public ScanService getScan() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getScan 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (this.scanner != null)
            return this.scanner;
        else {
            this.scanner = new ScanService(this.context);
            return this.scanner;
        }
    }

    /**
     * 获取SerialPort的服务
     */
    @JavascriptInterface
    public TtyPort getSerialPort() throws Exception {
        if (!checkVersion()) {
            Logger.logInfo(ServiceManager.class, "getSerialPort 版本异常");
            throw new CrashException(LanguageHelper.getInstance().chooseText(
                    "service版本异常，请确认系统版本!",
                    "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logError(ServiceManager.class, "ServiceManager未初始化!");
            throw new CrashException(
                    LanguageHelper
                            .getInstance()
                            .chooseText(
                                    "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
                                    "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // The TtyPort built during init or forceinit is reused here.
        if (this.serialPort != null)
            return this.serialPort;
        else {
            this.serialPort = new TtyPort(this.context);
            return this.serialPort;
        }
    }

    /**
     * 初始化各项服务并记录版本信息
     *
     * @param context
     *            桌面程序的应用上下文。
     */
    @JavascriptInterface
    public void init(Context context) {

        // Stored before anything else because LanguageHelper and every service constructor below
        // depend on a context.
        this.context = context;
        LanguageHelper.getInstance().setContext(context);
        // Logging is switched on here and off again by Logger.disable at the end of init, which
        // brackets all the messages below.
        Logger.enable();
        Logger.logInfo(this.getClass(), "准备获取verifyData数据");
        // These initializers run before any verifier field is written below.
        DataVerify.getInstance().init();
        DataCollecter.init();
        PosSettings.getInstance().init(context);
        // Each getVersion argument is a numeric version type, and the label in the message names
        // it; types 3 and 5 are also stored, the others are only logged.
        Logger.logInfo(this.getClass(), "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
        Logger.logInfo(this.getClass(), "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
        // The result is stored in the public sdkVersion field, and the same type-5 value is logged
        // on the next line.
        sdkVersion = PosAccessoryManager.getDefault().getVersion(5);
        Logger.logInfo(this.getClass(), "VERSION_TYPE_SDK版本：" + sdkVersion);
        // Concatenates the type 3 and type 5 strings with no separator, so "A" and "B" become
        // "AB"; a null result from either call would appear as the text "null".
        PosSettings.getInstance().verifier.apVersion = PosAccessoryManager.getDefault()
                .getVersion(3) + "" + PosAccessoryManager.getDefault().getVersion(5);
        // The literal 2.0.21 appears three times: it is logged here, stored as
        // verifier.sdkVersion, and published as sys.pos.main_sdk_version, so all three must change
        // together.
        Logger.logInfo(this.getClass(), "SDK版本：2.0.21");
        // Runs after the version logging; its only outputs are the securityFound and
        // cardReaderFound flags.
        detectFeatures();

        PosSettings.getInstance().verifier.sdkVersion = "2.0.21";

        // Reads this app's own package entry with the flag value 16384; if the package is not
        // found, the three verifier app fields keep their previous values and init continues.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    16384);
            PosSettings.getInstance().verifier.appVersion = info.versionName;
            // loadLabel returns a CharSequence, which is converted to a String for the verifier.
            PosSettings.getInstance().verifier.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            PosSettings.getInstance().verifier.appPackageName = info.packageName;
            Logger.logInfo(this.getClass(), "App版本：" + PosSettings.getInstance().verifier.appVersion);
            Logger.logInfo(this.getClass(), "App名称：" + PosSettings.getInstance().verifier.appName);
            Logger.logInfo(this.getClass(), "App包名：" + PosSettings.getInstance().verifier.appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // 优先使用PosAccessoryManager.setProperty，不存在时退回到系统属性写入
        try {
            // The method is looked up first so that an SDK without setProperty(String, String)
            // falls back to ByteUtils2; an exception thrown by setProperty itself also leads to
            // the same fallback.
            Class.forName("com.pos.sdk.accessory.PosAccessoryManager")
                    .getMethod("setProperty", String.class, String.class);
            Logger.logInfo(this.getClass(), "存在setProperty安全类接口");
            PosAccessoryManager.getDefault().setProperty("sys.pos.main_sdk_version", "2.0.21");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(this.getClass(), "不存在setProperty安全接口");
            ByteUtils2.setSystemProperty("sys.pos.main_sdk_version","2.0.21");
        }
        // Logged only after every verifier field above has been written.
        Logger.logInfo(this.getClass(), "verifyData数据：" + PosSettings.getInstance().verifier.toString());

        // Only null fields are built, so services made by an earlier init or forceinit survive and
        // calling init twice does not replace them.
        if (this.beeper == null)
            this.beeper = new BeeperService(this.context);
        if (this.deviceInfo == null)
            this.deviceInfo = new DeviceInfo(this.context);
        if (this.led == null)
            this.led = new LedService(this.context);
        if (this.pinpad == null)
            this.pinpad = new PinpadBinder(this.context);
        if (this.printer == null)
            this.printer = new Printer(this.context);
        if (this.pboc == null)
            this.pboc = new CardService2(this.context);
        if (this.scanner == null)
            this.scanner = new ScanService(this.context);
        if (this.card == null)
            this.card = new CardService(this.context);
        // A failing GpsService constructor is logged and leaves gps null, yet initialization still
        // completes, and getGPS tries to build it again later.
        if (this.gps == null) {
            try {
                this.gps = new GpsService(this.context);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(this.getClass(), e.getMessage());
            }
        }
        if (this.serialPort == null)
            this.serialPort = new TtyPort(this.context);
        // Set only after every service has been attempted, so no getter passes its gate while this
        // method is halfway through.
        this.initialized = true;
        Logger.disable();
    }

    public boolean getInitFlag() {
        return initFlag;
    }

    /**
     * Reports whether detectFeatures found PosCardReaderManager and the version requirement
     * passed; false before init.
     */
    public boolean getCardReaderFound() {
        return cardReaderFound;
    }

    /**
     * Reports whether detectFeatures found PosSecurityManager with PedSetKeyEntry; false before
     * init.
     */
    public boolean getSecurityFound() {
        return securityFound;
    }

    public boolean getVerifiedFlag() {
        return verifiedFlag;
    }

    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }

    public void setVerifiedFlag(boolean verifiedFlag) {
        this.verifiedFlag = verifiedFlag;
    }

    public void setTag(String tag) {
    }

    public void setHint(String hint) {
    }

    /**
     * printLibLoaded is only stored and returned here; no method of this class reads it otherwise.
     */
    public boolean getPrintLibLoaded() {
        return printLibLoaded;
    }

    public void setPrintLibLoaded(boolean printLibLoaded) {
        this.printLibLoaded = printLibLoaded;
    }

}
