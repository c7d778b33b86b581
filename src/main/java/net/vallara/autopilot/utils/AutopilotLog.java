package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.vallara.autopilot.core.AutopilotProvider;

public class AutopilotLog {
    /**
     * Volatile so a change from setEnabled is seen by logging threads; logging is off until
     * enabled.
     */
    private static volatile boolean enabled;

    private static void println(int priority, String tag, String msg) {
        if(enabled) {
            Log.println(priority, tag, msg);
        }

    }

    /**
     * Sends the settings to the provider asynchronously; nothing here changes the local enabled
     * flag.
     */
    public static void setDebugConfig(Context context, boolean enableLog, boolean enableJsonFormat, boolean crashInDebug) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_KEY_ENABLE_LOG", enableLog);
        bundle.putBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", enableJsonFormat);
        bundle.putBoolean("EXTRA_KEY_CRASH_IN_DEBUG", crashInDebug);
        ProviderCaller.callProviderAsync(context, AutopilotProvider.getProviderUri(context), "CALL_SET_DEBUG_CONFIG", null, bundle);
    }

    public static void debug(String msg) {
        // Priorities 3, 5 and 6 are Log.DEBUG, WARN and ERROR.
        println(3, null, msg);
    }

    public static void debug(String tag, String msg) {
        println(3, tag, msg);
    }

    public static void setEnabled(boolean enabled) {
        AutopilotLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void error(String msg) {
        println(6, null, msg);
    }

    public static void warn(String tag, String msg) {
        println(5, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(6, tag, msg);
    }
}
