package net.vallara.land.utils;

import android.content.Context;

import com.tormerio.commons.utils.InsightLog;

/**
 * The framework's logger, under the names the land callers use; the writing is done by InsightLog.
 */
public class Logger {

    /**
     * Hands the context on, so logging works from here on.
     */
    public static void init(Context context) {
        InsightLog.init(context);
    }

    public static boolean checkDebuggable() {
        return InsightLog.checkDebuggable();
    }

    public static boolean isEnabled() {
        return InsightLog.isEnabled();
    }

    public static void setEnabled(boolean enabled) {
        InsightLog.setEnabled(enabled);
    }

    public static void debug(String msg) {
        InsightLog.debug(msg);
    }

    public static void debugTagged(String tag, String msg) {
        InsightLog.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        InsightLog.info(tag, msg);
    }

    public static void warn(String msg) {
        InsightLog.warn(msg);
    }

    public static void warnTagged(String tag, String msg) {
        InsightLog.warn(tag, msg);
    }

    public static void error(String msg) {
        InsightLog.error(msg);
    }

    public static void errorTagged(String tag, String msg) {
        InsightLog.error(tag, msg);
    }
}
