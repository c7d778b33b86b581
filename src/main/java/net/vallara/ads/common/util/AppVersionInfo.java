/*
 * Records the app's version code across launches in per-process shared preferences, so callers can
 * tell whether this launch follows an upgrade. It also reads the version code and name from the
 * package manager. initLaunchInfo must run before isUpgraded, because the two static fields stay
 * at zero until then and isUpgraded reports false. Lookup failures are reported to the crash
 * reporter and returned as -1 or null instead of being thrown.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class AppVersionInfo {

    private static int currentVersionCode;
    private static int lastVersionCode;

    /**
     * The stored code only ever rises. With 5 stored and 7 installed, the fields become 5 and 7
     * and 7 is written back. A downgrade to 4 leaves 5 stored.
     */
    public static void initLaunchInfo(Context context) {
        // The file name is prefixed with the process name, so each process keeps its own record
        // and detects an upgrade on its own.
        SharedPreferences prefs = context.getSharedPreferences(ProcessUtils.getProcessName(context) + "_ge_launch_info", Context.MODE_PRIVATE);
        lastVersionCode = prefs.getInt("acb.ge.app.last_version_code", 0);
        currentVersionCode = getVersionCode(context);

        if (currentVersionCode > lastVersionCode) {
            prefs.edit().putInt("acb.ge.app.last_version_code", currentVersionCode).apply();
        }
    }

    /**
     * Stays true for the whole process lifetime after an upgrade launch, because the fields keep
     * the values read at startup even after the new code is saved.
     */
    public static boolean isUpgraded() {
        return currentVersionCode > lastVersionCode;
    }

	/**
	 * Returns -1 for a null context or an unknown package, which also keeps initLaunchInfo from
	 * treating a failed lookup as an upgrade.
	 */
	public static int getVersionCode(Context context) {
		if (context == null) {
			return -1;
		}

		int versionCode;

		PackageManager pm = context.getPackageManager();
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
            return -1;
		}

		return versionCode;
	}

    public static String getCurrentVersionName() {
        return getVersionName(AcbContext.getApplication());
    }

	/**
	 * A null context, a failed lookup, a missing name and an empty name all come back as null.
	 */
	public static String getVersionName(Context context) {
		if (context == null) {
			return null;
		}

		String versionName = null;

		PackageManager pm = context.getPackageManager();
		try {
			versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;

            if (versionName == null) {
                return null;
            }

            if (versionName.length() <= 0) {
                return null;
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
		}

		return versionName;
	}

}
