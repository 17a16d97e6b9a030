/*
 * Thin static wrappers over android.util.Log for debug, error and warning output, returning Log's
 * int result.
 */
package app.logging;

import android.util.Log;

/**
 * 对外提供日志的操作接口
 * 
 * @see <ul> 方法说明        
 * <li>Log.d输出不带格式的调试信息</li>
 * <li>Log.e输出不带格式的错误调试信息</li>
 * <li>Log.w输出不带格式的警告调试信息</li>
 * 
 * </ul>
 */
public final class Logger {
	public static int debug(String tag, String msg) {
		return Log.d(tag, msg);
	}

	public static int error(String tag, String msg) {
		return Log.e(tag, msg);
	}

	public static int warning(String tag, String msg) {
		return Log.w(tag, msg);
	}
}
