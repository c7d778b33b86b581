package net.vallara.internal.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * logger class used in acb service framework
 */
public class Logger {

    private final String tag;
    private final boolean enabled;

    /**
     * create the logger
     * @param context context
     * @param name the name of logger, to identify which module or class the log comes from.
     *             log is enabled only when the app is debuggable
     */
    public Logger(Context context, String name) {
        // Fixed at construction from the app's debuggable flag, so a logger made in a release
        // build never prints.
        enabled = ServiceUtils.isDebuggable(context);
        tag = TextUtils.isEmpty(name) ? "AcbService" : "AcbService-" + name;
    }

    /**
     * create an always enabled logger
     * @param name the name of logger
     */
    public Logger(String name) {
        enabled = true;
        tag = TextUtils.isEmpty(name) ? "AcbService" : "AcbService-" + name;
    }

    /**
     * Gated on the debuggable flag, unlike the name-only constructor, which always logs.
     */
    private static void printLog(Context context, int priority, String name, String msg) {
        // should do log only when debug mode
        if (ServiceUtils.isDebuggable(context)) {
            // An empty or null name falls back to the bare "AcbService" tag.
            Log.println(priority, TextUtils.isEmpty(name) ? "AcbService" :  "AcbService-" + name, msg);
        }
    }

    public static void debug(Context context, String msg) {
        printLog(context, Log.DEBUG, null, msg);
    }

    public void log(Object... messages) {
        // A null varargs array is skipped; the values are joined with single spaces.
        if (enabled && messages != null) {
            Log.println(Log.DEBUG, tag, TextUtils.join(" ", messages));
        }
    }
}
