/*
 * Writes tagged messages to logcat and, when enabled, also appends them with a timestamp to a log
 * file that is rotated once it passes 1,000,000 bytes. log is the entry point, and writeLine keeps
 * the shared static file and rotation state.
 */
package app.util.crypto;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger {
    private static File logDir;
    private static File logFile;
    private static BufferedWriter writer;
    /**
     * Set after a write leaves the file over the limit; the rotation itself happens on the next
     * write.
     */
    private static boolean rotatePending = false;
    private static boolean enabled;
    private static String[] fileNames = new String[]{"currentLog.txt", "olderLog.txt"};

    public FileLogger() {
    }

    private static void writeLine(String msg) {
        if (enabled) {
            if (rotatePending) {
                // Rotation renames the current file to the second name and continues with a fresh
                // file under the first name.
                File oldLog = new File(logDir + File.separator + fileNames[1]);
                if (logFile.exists()) {
                    logFile.renameTo(oldLog);
                }

                logFile = new File(logDir + File.separator + fileNames[0]);
                rotatePending = false;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String logEntry = format.format(Calendar.getInstance().getTime());

            try {
                // Each entry opens the file in append mode and closes it in finally, writing a
                // blank line, the timestamp and then the message.
                writer = new BufferedWriter(new FileWriter(logFile, true));
                writer.newLine();
                writer.write(logEntry);
                writer.newLine();
                writer.write(msg);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (logFile.length() > 1000000L) {
                rotatePending = true;
            }

        }
    }

    public static void log(String tag, String info) {
        // Concatenating with an empty string turns a null info into "null" instead of failing.
        Log.v(tag, "" + info);
        writeLine(tag + " : " + info);
    }
}
