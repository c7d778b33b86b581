package net.vallara.ads.common.util;

import android.util.Log;

/**
 * Log facade of the ads library. Logging is on in debuggable builds; the same flag enables the
 * debug-only assertions and delays.
 */
public class AcbLog {
    private static final String TAG = "AcbLog";

    private static Boolean debugging;

    public static boolean isDebugging() {
        android.content.Context context = AcbContext.getContext();
        if (debugging == null && context != null) {
            debugging = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debugging != null && debugging;
    }

    public static boolean isDebug() {
        return isDebugging();
    }

    public static boolean isDebugEnabled() {
        return isDebugging();
    }

    public static boolean isEnabled() {
        return isDebugging();
    }

    public static boolean isLogEnabled() {
        return isDebugging();
    }

    public static void debug(String tag, String msg) {
        if (isDebugging()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (isDebugging()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (isDebugging()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void e(String msg) {
        error(TAG, msg);
    }

    public static void logError(String msg) {
        error(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void warn(String msg) {
        if (isDebugging()) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void warning(String msg) {
        warn(msg);
    }

    public static void v(String tag, String msg) {
        if (isDebugging()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void verbose(String msg) {
        v(TAG, msg);
    }

    public static void trace(String msg) {
        v(TAG, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void print(String tag, String msg) {
        debug(tag, msg);
    }
}
