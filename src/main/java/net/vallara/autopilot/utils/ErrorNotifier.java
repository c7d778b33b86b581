package net.vallara.autopilot.utils;

import android.content.Context;

/**
 * Errors of the SDK: report writes them to the log; show also puts them on screen in debuggable
 * builds.
 */
public class ErrorNotifier {
    public static void show(Context context, String message) {
        report(message);
        // The message is always logged. The alert appears only with a context and in a debuggable
        // build.
        if (context != null && AppUtils.isDebuggable(context)) {
            WarningAlertActivity.show(context, message);
        }
    }

    public static void report(String message) {
        AutopilotLog.error("Autopilot-Error", message);
    }

    public static void report(Context context, String message) {
        // Writes only to the log, like report(message).
        report(message);
    }
}
