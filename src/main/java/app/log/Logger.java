/*
 * Writes tagged, timestamped messages to Android's log, but only while the static enabled flag is
 * set through enable. The public methods mask long digit runs in the text, then pass it to
 * printLog with a level of 1 for info, 2 for warning or 3 for error. printLog takes the tag from
 * the fragment's simple class name, or else from the full class name, and emits two lines built by
 * buildLines.
 */
package app.log;

import android.app.Fragment;
import android.util.Log;

import app.emv2.ByteUtils2;
import app.emv2.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger {

    public static boolean enabled = false;
    private static String TAG = "basewinsdk";


    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }


    /**
     * Text stays as it is when it contains "ret" or "结果", or when the ro.build.type value read
     * through ByteUtils2 is not "user". Otherwise all digits are counted, and at 16 or more every
     * digit becomes "*": "card 6222000011112222" has 16 digits and becomes "card
     * ****************", while 15 digits pass unchanged.
     */
    private static String maskDigits(String text) {
        if (StringUtil.isEmpty(text)) {
            return text;
        }

        if(text.contains("ret")||text.contains("结果")||text.contains("结果")||!ByteUtils2.getSystemProperty("ro.build.type", "user").equals("user")){
            return text;
        }

        String pattern = "[\\d]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);

        int count = 0;
        while (m.find()) {
            count++;
        }

        if (count >= 16) {
            // replaceAll resets the matcher first, so the counting pass above does not change
            // which digits get replaced.
            return m.replaceAll("*");
        }

        return text;
    }

    public static <T extends Class> void logException(T clazz, Exception e) {
        // Only the exception message is logged, at error level; the stack trace is not.
        logErrorWithFragment(clazz, null, maskDigits(e.getMessage()));
    }


    public static <T extends Class> void logInfo(T clazz, String text) {
        logInfoWithFragment(clazz, null, maskDigits(text));
    }


    public static <T extends Class> void logWarning(T clazz, String text) {
        logWarningWithFragment(clazz, null, maskDigits(text));
    }


    public static <T extends Class> void logError(T clazz, String text) {
        logErrorWithFragment(clazz, null, maskDigits(text));
    }


    /**
     * Called directly, this variant skips maskDigits; through logInfo the text arrives already
     * masked.
     */
    public static <T extends Class> void logInfoWithFragment(T clazz,
                                                             Fragment fragment, String text) {
        printLog(clazz, fragment, text, 1);
    }


    public static <T extends Class> void logWarningWithFragment(T clazz,
                                                                Fragment fragment, String text) {
        printLog(clazz, fragment, text, 2);
    }


    private static <T extends Class> void logErrorWithFragment(T clazz,
                                                               Fragment fragment, String text) {
        printLog(clazz, fragment, text, 3);
    }

    private static void printLog(Class<?> clazz, Fragment fragment, String text, int level) {
        if (!enabled) {
            return;
        }

        // Blank text is logged as a warning with a fixed message, whatever level was asked for.
        if (StringUtil.isBlank(text)) {
            level = 2;
            text = "warning: log is empty.";
        }

        String className = null;

        if (fragment != null) {
            className = fragment.getClass().getSimpleName();
        } else {
            className = clazz.getName();
        }
         
        List<String> lines = buildLines(text, level, className);

        // Levels below 1 log as info and levels above 3 log as error, but buildLines labels any
        // level outside 1 to 3 as warning.
        if (level <= 1) {
            for (String line : lines) {
                Log.i(className, line);
            }
        } else if (level >= 3) {
            for (String line : lines) {
                Log.e(className, line);
            }
        } else {
            for (String line : lines) {
                Log.w(className, line);
            }
        }
    }

    private static List<String> buildLines(String text, int level, String clazz) {
        List<String> lines = new ArrayList<String>();
        String logLevel = "warning";
        switch (level) {
            case 1:
                logLevel = "info";
                break;
            case 2:
                logLevel = "warning";
                break;
            case 3:
                logLevel = "error";
                break;
        }

        StringBuffer logTitle = new StringBuffer();
        // A header at level 3 reads "[ basewinsdk ] [ error ] [ time ]", and the message follows
        // as a second line in brackets.
        logTitle.append("[ " + TAG + " ] ");
        logTitle.append("[ " + logLevel + " ] ");
        // HH is a 24-hour clock, so no AM/PM field is needed.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        logTitle.append("[ " + date + " ]");

        lines.add(logTitle.toString());
        lines.add("[ " + text + " ]");

        return lines;
    }
}
