/*
 * Answers version and launch questions for the host app. The version code and name come from
 * PackageManager and are cached in static fields. First-launch and upgrade checks use
 * LaunchInfoRegistry's per-launch records. Session checks use SessionManager. parseVersionNumber
 * turns a dotted name into a comparable long when launch records lack a numeric code.
 */
package net.vallara.uniform.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import net.vallara.land.launchinfo.LaunchInfoRegistry;
import net.vallara.land.utils.AppVersionInfo;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.UniformManager;
import net.vallara.uniform.session.SessionManager;

public class VersionInfo {

    /**
     * -1 means not read yet; it stays -1 when the lookup fails, so each call queries again.
     */
    private static int cachedVersionCode = -1;
    /**
     * An empty name is stored but reported as null, and later calls query again.
     */
    private static String cachedVersionName = null;

    public static int getVersionCode(Context context) {
        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            cachedVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return cachedVersionCode;
    }

    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            cachedVersionName = info.versionName;

            if (cachedVersionName == null || cachedVersionName.length() <= 0) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return cachedVersionName;
    }

    public static boolean isFirstLaunch() {
        // True only when the current launch record has launchId 1.
        return LaunchInfoRegistry.getInstance().getCurrentLaunchInfo().launchId == 1;
    }

    public static boolean isFirstLaunchAfterUpgrade() {
        long currentVersion = LaunchInfoRegistry.getInstance().getCurrentLaunchInfo().appVersionCode;
        long lastVersion = LaunchInfoRegistry.getInstance().getLastLaunchInfo().appVersionCode;

        // Fall back to the version names when a numeric version is unknown
        if (currentVersion == -1 || lastVersion == -1) {
            currentVersion = parseVersionNumber(LaunchInfoRegistry.getInstance().getCurrentLaunchInfo().appVersion);
            lastVersion = parseVersionNumber(LaunchInfoRegistry.getInstance().getLastLaunchInfo().appVersion);
        }
        // Equal versions and downgrades give false; names that are empty or have fewer than three
        // parts both parse to 0, which also gives false.
        if (currentVersion > lastVersion) {
            return true;
        }
        return false;
    }

    public static boolean isFirstSession() {
        // Without a started session this is false even if the count is 1.
        return SessionManager.getInstance().isSessionStarted() && SessionManager.getInstance().getTotalSessionCount() == 1;
    }

    public static boolean isFirstSessionAfterUpgrade() {
        if (!SessionManager.getInstance().isSessionStarted()) {
            return false;
        }

        AppVersionInfo lastVersion = SessionManager.getInstance().getLastVersionInfo();
        // A null previous record, or a version code of -1 after a failed lookup, gives false.
        if (lastVersion != null && getVersionCode(UniformManager.getInstance().getContext()) > lastVersion.versionCode) {
            return true;
        }

        return false;
    }

    public static long parseVersionNumber(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return 0;
        }
        // The split is on a literal dot; parts after the third are ignored. "2.10.5" gives 2*10^9
        // + 10*10^6 + 5*1000 = 2010005000.
        String arr[] = versionName.split("[.]");
        if (arr.length < 3) {
            return 0;
        }
        for (int i = 0; i < 3; i++) {
            // A part longer than three characters keeps only its first three, so "1.2345.0"
            // becomes 1, 234 and 0, giving 1234000000.
            if (arr[i].length() > 3) {
                Logger.error("Each number of version must < 1000 : current:" + versionName);
                arr[i] = arr[i].substring(0, 3);
            }
        }
        // Long math, since a major part of 3 or more is past the int range; non-numeric parts throw
        // NumberFormatException.
        return Integer.valueOf(arr[0]) * 1000L * 1000 * 1000 + Integer.valueOf(arr[1]) * 1000 * 1000 + Integer
                .valueOf(arr[2]) * 1000;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
}
