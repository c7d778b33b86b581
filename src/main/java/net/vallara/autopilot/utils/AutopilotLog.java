/*
 * Logging wrapper whose output depends on a single static enabled flag set by setEnabled. While
 * the flag is false, every debug, warn and error call drops its message. setDebugConfig does not
 * change the flag. It sends its three options to the SDK's content provider as a posted call.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.vallara.autopilot.core.AutopilotProvider;

public class AutopilotLog {
    /**
     * volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean enabled;

    private static void println(int priority, String tag, String msg) {
        if(enabled) {
            Log.println(priority, tag, msg);
        }

    }

    public static void setDebugConfig(Context context, boolean enableLog, boolean enableJsonFormat, boolean crashInDebug) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_KEY_ENABLE_LOG", enableLog);
        bundle.putBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", enableJsonFormat);
        bundle.putBoolean("EXTRA_KEY_CRASH_IN_DEBUG", crashInDebug);
        // The call is posted and its result discarded, so this method returns before the provider
        // has the settings.
        ProviderCaller.callProviderAsync(context, AutopilotProvider.getProviderUri(context), "CALL_SET_DEBUG_CONFIG", null, bundle);
    }

    public static void debug(String msg) {
        println(Log.DEBUG, null, msg);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void setEnabled(boolean enabled) {
        AutopilotLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void error(String msg) {
        println(Log.ERROR, null, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }
}
