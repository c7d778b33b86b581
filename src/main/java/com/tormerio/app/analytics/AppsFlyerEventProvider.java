/*
 * Content provider that takes call() requests built by AnalyticsDispatcher and forwards them to
 * AppsFlyerLib; its data methods are empty. call returns an empty Bundle in every case and does
 * nothing when the analytics flag is off or the library class cannot be loaded. Logged events
 * always carry a UserSegment value from ConfigValues merged with the caller's map.
 */
package com.tormerio.app.analytics;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.commons.config.ConfigValues;
import com.tormerio.commons.utils.InsightLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses com.appsflyer.AppsFlyerLib.
 */
public class AppsFlyerEventProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private void logEvent(String eventId, Map<String, Object> eventValue) {
        // UserSegment goes in first and caller entries are copied over it, so a caller key
        // UserSegment replaces the config value; a null or empty map sends only UserSegment.
        Map<String, Object> map = new HashMap<>();
        map.put("UserSegment", ConfigValues.optString("NormalUser", "SegmentName"));
        if (eventValue != null && eventValue.size() > 0) {
            for (Map.Entry<String, Object> e : eventValue.entrySet()) {
                map.put(e.getKey(), e.getValue());
            }
        }

        // Debug-only: finds this process's name by matching the pid against the running app
        // processes, just for a log line; an empty name is logged when none matches or the list is
        // null.
        if (InsightLog.checkDebuggable()) {
            int pid = android.os.Process.myPid();
            String processName = "";
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo process : procInfos) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
            }
            Log.d("AppsFlyerTest", "logevent process: " + processName);
        }

        AppsFlyerLib.getInstance().trackEvent(AppContextProvider.getInstance().getContext(), eventId, map);
    }

    private static boolean isAppsFlyerAvailable() {
        // Checks whether the AppsFlyer library is present at runtime
        try {
            // Referencing the class forces it to load, so a build without the library throws
            // NoClassDefFoundError here, which becomes false.
            AppsFlyerLib.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!FrameworkConfig.getInstance().isAnalyticsEnabled()) {
            return new Bundle();
        }

        if (isAppsFlyerAvailable()) {
            // Unrecognised method names fall through with no effect. The log branch needs extras
            // present and a value map of String to Object, as sent by sendAppsFlyerEvent.
            switch (method) {
                case "METHOD_LOG_APPFLYER_EVENT":
                    String eventId = extras.getString("EXTRA_EVENT_ID");
                    Map<String, Object> eventValue = (Map<String, Object>) extras.getSerializable("EXTRA_EVENT_VALUE");
                    logEvent(eventId, eventValue);
                    break;
                case "METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION":
                    AppsFlyerLib.getInstance().reportTrackSession(getContext().getApplicationContext());
                    break;
            }
        }

        return new Bundle();
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

}
