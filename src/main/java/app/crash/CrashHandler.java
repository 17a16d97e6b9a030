/*
 * Replaces the process-wide default uncaught exception handler so that a crash is reported before
 * the process ends. After init stores the Context and the previous handler, each uncaught
 * throwable goes through handleException. That method starts a broadcast on a new thread and
 * gathers the app version and Build fields into the shared deviceInfo map. It then either writes a
 * timestamped report file or sends the trace to Logger, depending on the static mode. The process
 * is then killed after a three-second pause.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.emv2.LogDirectory;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly when the class loads; the constructor sets logDir only once, so the
     * directory LogDirectory returns at that moment is the one used for every report.
     */
    private static CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private File logDir;
    /**
     * Filled by collectDeviceInfo and read by saveCrashLog; entries stay between calls, and a
     * repeated key overwrites its value rather than adding a duplicate.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static int MODE_FILE = 1;
    private static int MODE_LOG = 2;
    /**
     * MODE_FILE writes a report file and also logs it; MODE_LOG only logs the trace; any other
     * value would skip both.
     */
    private static int mode = MODE_FILE;

    private CrashHandler() {
        this.logDir = LogDirectory.getLogDir();
    }


    public static CrashHandler getInstance() {
        return INSTANCE;
    }


    /**
     * Returns false only for a null throwable; every non-null one is reported and yields true,
     * which makes uncaughtException end the process.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 发送广播
        new Thread() {
            public void run() {
                sendCrashBroadcast();
            }
        }.start();
        // 收集设备参数信息
        collectDeviceInfo(context);
        // 保存日志文件
        if (mode == MODE_FILE) {
            saveCrashLog(ex);
        } else if (mode == MODE_LOG) {
            logStackTrace(ex);
        }
        return true;
    }

    /*
     * 如果不需要保存在本地，设置为MODE_LOG
     * */
    private void logStackTrace(Throwable exception) {
        StringBuffer strbuf = new StringBuffer();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        Throwable ce = exception.getCause();
        while (ce != null) {
            ce.printStackTrace(pw);
            ce = ce.getCause();
        }
        pw.close();
        String result = sw.toString();
        strbuf.append(result);
        Logger.logException(CrashHandler.class, new CrashException(strbuf.toString()));
    }


    /**
     * Report layout: one key=value line per deviceInfo entry in HashMap order, then the full stack
     * trace, then each cause's trace printed again in turn.
     */
    private String saveCrashLog(Throwable ex) {
        StringBuffer strbuf = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            strbuf.append(key + "=" + value + "\n");
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Throwable ce = ex.getCause();
        while (ce != null) {
            ce.printStackTrace(pw);
            ce = ce.getCause();
        }
        pw.close();
        String result = sw.toString();
        strbuf.append(result);
        String fileName = null;
        try {
            // The report is logged before the file write, so it reaches Logger even when the write
            // fails.
            Logger.logException(getClass(), new CrashException(strbuf.toString()));
            long timestamp = System.currentTimeMillis();
            // The name joins the formatted local time and the millisecond clock, so two crashes
            // within the same second still get different names.
            fileName = "crash-" + dateFormat.format(new Date()) + "-"
                    + timestamp + ".log";
            // With no log directory nothing is written, yet the name is still returned; null comes
            // back only when an exception is thrown in this block.
            if (logDir != null) {
                FileOutputStream fos = new FileOutputStream(logDir.getAbsoluteFile()
                        + File.separator + fileName);
                fos.write(strbuf.toString().getBytes());
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            Logger.logException(CrashHandler.class, e);
        }
        return null;
    }

    /**
     * Version entries are added only when the package lookup succeeds. Then every declared field
     * of Build is read reflectively as a static value, and a field whose read or toString throws
     * is logged and skipped.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(CrashHandler.class, e);
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Logger.logException(CrashHandler.class, e);
            }
        }
    }


    /**
     * Must run before any crash: it supplies the Context used for the broadcast and the package
     * lookup, and it keeps the earlier default handler, which is called only for a null throwable.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    public void sendCrashBroadcast() {


        Intent intent = new Intent("ServiceCrash");
        context.sendBroadcast(intent);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true for any non-null throwable, so normally the else branch
        // runs. The pause leaves time for the broadcast thread before the process is killed, and
        // System.exit follows as a second stop.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Logger.logException(CrashHandler.class, e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

}
