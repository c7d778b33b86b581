/*
 * Reads app and build facts. The version code and version name are fetched once from
 * PackageManager for the app's own package and kept in static fields. The build-flavour checks and
 * the OS version are plain pass-throughs to FrameworkConfig and Build.
 */
package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;

/**
 * This class contains functions to 
 * 1. Get the version information about the app.
 * 
 */

public class AppInfo {
	/**
	 * -1 means not loaded yet; any value of 0 or above is served from the cache.
	 */
	private static int versionCode = -1;
	/**
	 * Null or empty means not loaded yet, so the next call queries PackageManager again.
	 */
	private static String versionName = null;

	public static boolean isLocalVersion(){
		return FrameworkConfig.getInstance().isLocalVersion();
	}

	public static boolean isPreviewVersion(){
		return FrameworkConfig.getInstance().isPreviewVersion();
	}

	public static boolean isDeveloperEdition(){
		return FrameworkConfig.getInstance().isDeveloperEdition();
	}

	public static boolean isAckServiceVersion(){
		return FrameworkConfig.getInstance().isAckServiceVersion();
	}

    /**
     * 获取当前应用的版本号
     * @return 应用的版本号
     */
	public static int getVersionCode() {
		if (versionCode >= 0) {
			return versionCode;
		}
		// Without a context it returns -1 and caches nothing, so a later call can still succeed.
		if (AppContextProvider.getInstance().getContext() == null) {
			return -1;
		}
		PackageManager pm = AppContextProvider.getInstance().getContext().getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(AppContextProvider.getInstance().getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

    /**
     * 获取当前应用的版本名
     * @return 应用的版本名
     */
	public static String getVersionName() {
		if (!TextUtils.isEmpty(versionName)) {
			return versionName;
		}
		if (AppContextProvider.getInstance().getContext() == null) {
			return null;
		}
		PackageManager pm = AppContextProvider.getInstance().getContext().getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(AppContextProvider.getInstance().getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = info.versionName;
			// An empty version name is stored but reported as null, and because it is empty the
			// cache check above retries on the next call.
			if (versionName == null || versionName.length() <= 0) {
				return null;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Acquire current OS version.
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
}
