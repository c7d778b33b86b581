/*
 * Calls a content provider's call method with up to three attempts and reports SecurityException
 * failures to analytics. A shared flag and a start time set by markStartTime decide the report:
 * the first failing call in the process logs how long after the start it happened, and later ones
 * log only the count and URI.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.app.analytics.AnalyticsDispatcher;
import com.tormerio.app.framework.AppContextProvider;

/**
 * Calls content providers, retrying on failure.
 */
public class ProviderUtils {
    static private boolean reported;
    static private long startTime;

    /**
     * 调用 context 的 ContentResolver#call() 方法，返回结果。
     * 最多尝试调用3次， 每次失败后延迟 3ms 。
     * 出现 SecurityException 时上报统计。
     */
    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        Bundle ret = null;
        int exceptioncount = 0;
        // A null result or a SecurityException sleeps 3 ms and retries; an
        // IllegalArgumentException stops at once, leaving the result null.
        for (int i = 0; i < 3; ++i) {
            try {
                ret = context.getContentResolver().call(uri, method, arg, extras);
            }
            catch (SecurityException e) {
                exceptioncount += 1;
            }
            catch (IllegalArgumentException ae) {
                break;
            } 
            if (ret != null)
                break;
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } 
        }
        // Failures are reported even when a later attempt succeeded; the Reason carries the count,
        // so two failed attempts give SecurityException2.
        if (exceptioncount != 0) {
            // statistics
            if (reported) {
                AnalyticsDispatcher.logEventWithArgs(
                        "ContentProviderUtils_Failed",
                        "Reason", "SecurityException" + exceptioncount,
                        "ErrorUri", uri.toString()
                        );
            }
            else {
                reported = true;
                // Converts to the largest unit exceeded, truncating at each step: 4000 s gives 66
                // m, then 1 h; 90000 s gives 1500 m, then 25 h, then 1 d.
                long duration = (System.currentTimeMillis() - startTime)/1000;
                String unit = "s";
                if (duration > 60) {
                    duration /= 60;
                    unit = "m";
                    if (duration > 60) { // more than an hour
                        duration /= 60;
                        unit = "h";
                        if (duration > 24) {
                            duration /= 24;
                            unit = "d";
                        }
                    }
                }
                AnalyticsDispatcher.logEventWithArgs(
                        "ContentProviderUtils_Failed",
                        "Reason", "SecurityException" + exceptioncount,
                        "TimeSpan", "" + duration + unit,
                        "FirstUri", uri.toString()
                        );
            }
        }
        return ret;
    }

    public static Bundle call(Uri uri, String method, String arg, Bundle extras) {
        Context context = AppContextProvider.getInstance().getContext();
        return call(context, uri, method, arg, extras);
    }

    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }
}
