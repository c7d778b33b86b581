package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppContextProvider;

/**
 * This class contains functions to 
 * 1. Check package installation
 * 
 */

public class PackageChecker {
	/**
	 * Check whether a specified package is installed.
	 * @param packageName the package name
	 * @return true if installed, false otherwise.
	 */
	public static boolean isPackageInstalled(String packageName) {
        // Any failure, including a missing package, a null name or a missing context, is reported
        // as false rather than thrown.
        try {
        		// GET_ACTIVITIES asks for more data than the existence check needs, but only a
        		// non-null result matters here.
        		PackageInfo info = AppContextProvider.getInstance().getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        		return info != null;
        } catch (Exception e) {
                return false;
        }
	}
}
