/*
 * Records a crash report on disk as soon as the exception is constructed. The constructor renders
 * the stack trace and then each nested cause's trace. It writes the text to a new file in the
 * directory LogDirectory supplies, named bw-exception-<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log, so
 * reports from the same second differ by their millisecond part. Errors while writing are logged
 * through Logger and do not propagate out of the constructor.
 */
package app.base;

import app.emv2.LogDirectory;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashLogException extends RuntimeException {

    private DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private File logDir = LogDirectory.getLogDir();

    public CrashLogException(String msg){
        super(msg);
        // Runs after super(msg) so the message and stack trace are already set; the returned file
        // name is discarded.
        writeLog(this);

    }

    private String writeLog(RuntimeException ex){

        StringBuffer stringBuffer = new StringBuffer();
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while(cause != null){
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String errorMsg = result.toString();
        stringBuffer.append(errorMsg);

        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            String fileName = "bw-exception-" + time + "-" + timestamp + ".log";

            File file = new File(logDir.getAbsoluteFile() + File.separator + fileName );
            if (!file.exists()) {
                file.createNewFile();
            }
            if (logDir != null){
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(stringBuffer.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            return fileName;
        } catch (Exception e) {
            Logger.logException(getClass(), e);
        }
        return null;

    }
}
