/*
 * Finds an Android resource id by reflection on the app's generated R class. It picks the nested
 * class whose simple name matches the type and reads the named static int field from it, returning
 * 0 when either one is missing.
 */
package app.emv2;

import android.content.Context;

import app.log.Logger;

/**
 * 该类用于根据包名读取资源文件， 包名.R.资源文件.属性名
 */
public class ResourceIdLookup {
	public static int getResourceId(Context context, String type, String file) {
		String packageName = context.getPackageName();// 包名
		Logger.logInfo(ResourceIdLookup.class, "packageName = " + packageName);
		Logger.logInfo(ResourceIdLookup.class,packageName + "." + type + "." + file);
		try {
			@SuppressWarnings("rawtypes")
			Class classs = Class.forName(packageName + ".R");// 包路径下的resource
			@SuppressWarnings("rawtypes")
			Class[] classes = classs.getClasses();
			Class<?> resourceClass = null;
			for (int i = 0; i < classes.length; i++) {
				// Nested class names look like "pkg.R$drawable", so the part after the $
				// ("drawable") is compared with the type.
				if (classes[i].getName().split("\\$")[1].equals(type)) {
					resourceClass = classes[i];
					break;
				}
			}
			if (resourceClass == null) {
				// Returns 0 when no nested class matches the type.
				return 0;
			}
			// Reads the static field. The object passed to getInt is ignored for static fields.
			return resourceClass.getField(file).getInt(resourceClass);
		} catch (Exception e) {
			Logger.logError(ResourceIdLookup.class, "资源文件丢失，请确保R." + type + "." + file + "资源存在！");
			Logger.logError(ResourceIdLookup.class, "sdk2.0.18版本以上扫码将尽量使用系统服务，请升级系统再试！");
			Logger.logError(ResourceIdLookup.class, "如果使用sdk本地扫码服务，请确保sdk老版本中资源文件移植完全！");
			// Any reflection failure, such as a missing class or field, is logged and also gives
			// 0, so callers see 0 as "not found".
			return 0;
		}
	}
}
