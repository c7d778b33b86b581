package com.tormerio.app.utils;

import android.content.Context;

import net.vallara.land.utils.ProcessUtils;

/**
 * Analytics sessions are run from the main process only.
 */
public class AnalyticsEnabledChecker {

    public static boolean isEnabled(Context context) {
        // False in every other process of the app.
        return ProcessUtils.checkMainProcess(context);
    }
}
