package com.tormerio.commons.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class InsightLog {

    private enum LogState { NOT_SET, ENABLED, DISABLED }

    private static boolean initialized = false;
    private static boolean debugEnabled = false;
    private static LogState logState = LogState.NOT_SET;
    private static Context context = null;

    // Writes the message only when logging is enabled
    private static void println(int lvl, String tag, String msg) {
        // Checked on every call, so changing the log state takes effect immediately.
        if (!isEnabled()) {
            return;
        }
        Log.println(lvl, tag, msg);
    }

    /**
     * Pass along context for later debug info verify
     */
    public static void init(Context ctx) {
        context = ctx;
    }

    public static void setEnabled(boolean enabled) {
        logState = enabled ? LogState.ENABLED : LogState.DISABLED;
    }

    /**
     * Log debug. Log Tag will be "DefaultTag"
     * @param msg log message
     */
    public static void debug(String msg) {
        println(Log.DEBUG, "DefaultTag", msg);
    }
    /**
     * Log debug with specified Tag.
     * @param tag TAG
     * @param msg log message
     */
    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }
    /** Is logging enabled
    * If the log state is not set, the debuggable flag decides.
    * @return true if logging is enabled
    */
    public static boolean isEnabled() {
       // With no explicit state, the debuggable flag decides, and init must have been called
       // first.
       if (logState == LogState.NOT_SET) {
           return checkDebuggable();
       }

       return (logState == LogState.ENABLED);
    }

    /**
     * Log info. Log Tag will be "DefaultTag"
     * @param msg log message
     */
    public static void info(String msg) {
        println(Log.INFO, "DefaultTag", msg);
    }
    /**
     * Log info with specified Tag.
     * @param tag TAG
     * @param msg log message
     */
    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }


    /** checkDebuggable
    * Check debuggable flag. If debug enabled, then enable logging.
    * Must call after using InsightLog.init()
    * @return true if it is debug build
    * @throws RuntimeException if InsightLog not init correctly.
    */
    public static boolean checkDebuggable() throws RuntimeException {
        // Throws before init has been called, so logging calls before then throw too.
        if (null == context) {
            throw new RuntimeException("InsightLog not init. Please call init() before other methods");
        }

        // The flag is read once and cached; a later init with another context does not change it.
        if (initialized) {
            return debugEnabled;
        }

        debugEnabled = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        initialized = true;
        return debugEnabled;
    }

    /**
     * Log warn. Log Tag will be "DefaultTag"
     * @param msg log message
     */
    public static void warn(String msg) {
        println(Log.WARN, "DefaultTag", msg);
    }
    /**
     * Log warn with specified Tag.
     * @param tag TAG
     * @param msg log message
     */
    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    /**
     * Log error. Log Tag will be "DefaultTag"
     * @param msg log message
     */
    public static void error(String msg) {
        println(Log.ERROR, "DefaultTag", msg);
    }
    /**
     * Log Error with specified TAG.
     * @param tag TAG
     * @param msg log message
     */
    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

}
