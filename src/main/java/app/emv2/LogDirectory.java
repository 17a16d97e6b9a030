/*
 * Returns the "tormerix/log" directory under external storage, creating it when absent, or null
 * when the storage state is not "mounted".
 */
package app.emv2;

import android.os.Environment;

import java.io.File;

public class LogDirectory
{
  public static final File getLogDir()
  {
    File logDir = null;
    if (isSdCardMounted())
    {
      logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tormerix" + File.separator + "log");

      if (!logDir.exists()) {
        logDir.mkdirs();
      }
    }
    return logDir;
  }

  private static final boolean isSdCardMounted()
  {
    return Environment.getExternalStorageState().equals("mounted");
  }
}
