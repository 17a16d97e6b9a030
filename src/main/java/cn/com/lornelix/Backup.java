/*
 * Backs up the listed application packages to a file and restores from a .ab file, both through
 * PosManager.backupapk, with mode 0 for backup and 1 for restore. Each entry point resets the
 * static ret to -1 and returns it early when a check fails; otherwise it stores and returns the
 * native code. The Context is used only to confirm that each package resolves in the
 * PackageManager.
 */
package cn.com.lornelix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Backup {
    private final static String TAG = "backup";
    /**
     * This field is static and public, so every instance and caller sees only the latest result.
     */
    public static int ret = -1;

    private static final String dataPath = "data/data/";
    private final PosManager posManager = PosManager.create();

    private Context mContext;

    protected Backup(Context mContext) {
        this.mContext = mContext;
    }

    private boolean deleteDir(File dir) {
        if (!dir.exists())
            return true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private String outPath(String outputPath, String outputName) {
        String lastChar = outputPath.substring(outputPath.length() - 1, outputPath.length());
        if (TextUtils.equals(lastChar, File.separator)) {
            return outputPath + outputName;
        } else {
            return outputPath + File.separator + outputName;
        }
    }

    /**
     * api to backup apk
     * 
     * @param packageList
     *            application package list to backup, can backup multiple
     *            applications.
     * @param outputPath
     *            target backup file
     * @return 0-success, others-some exception
     */
    public int backup(List<String> packageList, String outputPath) throws RuntimeException {
        // Reset first so that every early return below reports -1.
        ret = -1;
        if (null == posManager) {
            Log.e(TAG, "pos服务构建初始化失败；");
            return ret;
        }
        if (null == packageList || null == packageList || packageList.size() == 0) {
            Log.e(TAG, "传递进来的列表为空，或者没有数据；");
            return ret;
        }
        if (null == outputPath || outputPath.equals("")) {
            Log.e(TAG, "目标路径不能为空；");
            return ret;
        }

        if (null == mContext) {
            Log.e(TAG, "backup context null");
            return ret;
        }
        // get gid

        String gids = "";

        // Each entry must be a package name the PackageManager knows. A single unknown one aborts
        // the whole backup with -1 before the native call.
        for (String uid : packageList) {

            int[] _gid = new int[0];
            try {
                _gid = mContext.getPackageManager().getPackageGids(uid);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return -1;
            }
            if (_gid == null) {
                Log.e(TAG, "gid is null");
                return -1;
            }

            // The gids array serves only as a presence check. The string sent holds the package
            // names, each prefixed by a space; for example, [a, b] gives " a b".
            gids = gids + " " + uid;
        }

        // getBytes uses the platform default charset.
        ret = posManager.backupapk(outputPath.getBytes(), gids.getBytes(), 0);

        Log.i(TAG, "backup return code : " + ret);
        return ret;
    }

    /**
     * api to restore
     * 
     * @param inputPath
     *            ab format file
     * @return 0-success, others-some exception
     */
    public int restore(String inputPath) throws RuntimeException {
        ret = -1;
        if (null == posManager) {
            Log.e(TAG, "pos服务构建初始化失败；");
            return ret;
        }
        if (null == inputPath || inputPath.equals("")) {
            Log.e(TAG, "目标路径不能为空；");
            return ret;
        }

        // Only the .ab suffix is checked, and case-sensitively, so "x.AB" is rejected.
        if (!inputPath.endsWith(".ab")) {
            Log.e(TAG, "路径必须是ab格式文件；");
            return ret;
        }

        File fis = new File(inputPath);
        if (!fis.exists()) {
            Log.e(TAG, "备份文件不存在；");
            return ret;
        }
        if (fis.isDirectory()) {
            Log.e(TAG, "目标是一个文件夹；");
            return ret;
        }
        // A restore passes an empty package string.
        ret = posManager.backupapk(inputPath.getBytes(), "".getBytes(), 1);

        Log.i(TAG, "restore return code : " + ret);

        return ret;
    }
}
