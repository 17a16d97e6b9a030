/*
 * Guards that reject calls on an unsuitable platform. isExpired tests a millisecond timeout, and
 * requireSupported throws when a capability flag is false. requireVersionAtLeast compares a
 * required version string with the SDK version held by ServiceManager. LanguageHelper picks the
 * Chinese or English text for each exception message.
 */
package app.emv2;

import app.i18n.LanguageHelper;
import app.log.Logger;
import com.tormerix.services.ServiceManager;

public class VersionCheck {

	/**
	 * A negative timeout never expires. Otherwise more than timeout ms must pass since t0, so
	 * t0=1000 with timeout=500 expires at 1501.
	 */
	public static boolean isExpired(long t0, int timeout) {
		return timeout >= 0 && System.currentTimeMillis() - t0 > timeout;
	}

	public static void requireSupported(boolean bt) throws Exception {
		if (!bt)
			throw new Exception(
					LanguageHelper
							.getInstance()
							.chooseText(
									"系统版本过低,不存在此API接口,请升级系统!",
									"this interface can not be used because of a low version system,you need update your system first!"));

	}

	public static void requireVersionAtLeast(String version) throws Exception {
		Logger.logInfo(PosKeyManager.class, "validateSdkVersion");
		// Checking happens only when the required version contains both '.' and '_'; otherwise the
		// method returns quietly. An SDK version lacking either character fails at once.
		if (version != null && version.contains(".")
				&& version.contains("_")) {
			if (ServiceManager.getInstence().sdkVersion == null
					|| !ServiceManager.getInstence().sdkVersion.contains(".")
					|| !ServiceManager.getInstence().sdkVersion.contains("_")) {
				throw new Exception(LanguageHelper.getInstance().chooseText(
								"不允许在低于" + version + "版本上执行此操作",
					"Not allowed to be below" + version
								+ "this operation is performed on the version"));
			}

			String[] versionT = version.split("_");
			String[] versionS = ServiceManager.getInstence().sdkVersion
						.split("_");
			String versionT0 = versionT[0];
			Logger.logInfo(PosKeyManager.class, "versionT[0] " + versionT0);
			String versionS0 = versionS[0];
			Logger.logInfo(PosKeyManager.class, "versionS[0] " + versionS0);
			String versionT1 = versionT[1];
			Logger.logInfo(PosKeyManager.class, "versionT[1] " + versionT1);
			String versionS1 = versionS[1];
			Logger.logInfo(PosKeyManager.class, "versionS[1] " + versionS1);
			String[] versioncodesT = versionT[0].split("\\.");
			String[] versioncodesS = versionS[0].split("\\.");
			// The result rests on the integers after the first underscore of each string. A
			// non-numeric one throws NumberFormatException.
			int versiondataT = Integer.parseInt(versionT[1]);
			int versiondataS = Integer.parseInt(versionS[1]);
			Logger.logInfo(PosKeyManager.class, "versiondataT " + versiondataT);
			Logger.logInfo(PosKeyManager.class, "versiondataS " + versiondataS);
			int length1 = versioncodesT.length;
			Logger.logInfo(PosKeyManager.class, "versioncodesT.length " + length1);
			int length2 = versioncodesS.length;
			Logger.logInfo(PosKeyManager.class, "versioncodesS.length " + length2);
			// Passes when the SDK number is at least the required one: required "1.0_5" with SDK
			// "2.0_5" passes, with SDK "2.0_4" it throws.
			if (versiondataS < versiondataT) {
				throw new Exception(
						LanguageHelper.getInstance().chooseText(
								"不允许在低于" + version + "版本上执行此操作",
											"Not allowed to be below" + version
									+ "this operation is performed on the version"));
			}
		}
	}

}
