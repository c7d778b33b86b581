package net.vallara.ads.common.util;

import android.util.Log;

/**
 * Log facade of the ads library. Logging is on in debuggable builds; the same flag enables the
 * debug-only assertions and delays.
 */
public class AcbLog {
    private static final String TAG = "AcbLog";

    private static Boolean debugging;

    /**
     * The flag is cached once the application is known; before init this returns false and checks
     * again on the next call.
     */
    public static boolean isDebugging() {
        android.content.Context context = AcbContext.getApplication();
        if (debugging == null && context != null) {
            debugging = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debugging != null && debugging;
    }

    public static void debug(String tag, String msg) {
        if (isDebugging()) {
            // A null message is logged as the text null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (isDebugging()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (isDebugging()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void warn(String msg) {
        if (isDebugging()) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (isDebugging()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void verbose(String msg) {
        v(TAG, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }
}
