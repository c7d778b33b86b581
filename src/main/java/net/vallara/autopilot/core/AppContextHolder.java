package net.vallara.autopilot.core;

import android.content.Context;

/**
 * The application context, set when AutopilotProvider is created (before Application.onCreate).
 */
public class AppContextHolder {
    private static Context context;

    static void setContext(Context context) {
        // Stores the application context, so holding it never keeps an activity alive. The value
        // is null until the provider is created.
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
