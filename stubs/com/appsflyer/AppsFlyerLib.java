/*
 * Stand-in for the AppsFlyer SDK (its attribution servers can't be reached here): keeps what the
 * app hands it (key, uninstall token, conversion listener), the events it is asked
 * to track and the sessions reported, which can be read back.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** One tracked event: its name and values. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private String devKey;
    private boolean stopped;
    private String uninstallToken;
    private AppsFlyerConversionListener conversionListener;
    private int reportedSessions;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** The device's AppsFlyer id, made once and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** Tracking here needs no customer id, so nothing waits for one. */
    public void waitForCustomerUserId(boolean wait) {
    }

    /** Uninstalls are told by the push token (updateServerUninstallToken) alone. */
    public void enableUninstallTracking(String senderId) {
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        // Only keeps the listener and never calls it, unlike the SDK, which delivers install
        // attribution to it.
        conversionListener = listener;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
        stopped = false;
    }

    /**
     * Ignores the id here, unlike the SDK, which records it as the customer user id.
     */
    public void setCustomerIdAndTrack(String id, Context context) {
    }

    public void stopTracking(boolean stop, Context context) {
        stopped = stop;
    }

    /** Events are kept only while tracking runs. */
    public void trackEvent(Context context, String name, Map<String, Object> values) {
        if (stopped) {
            return;
        }
        events.add(new Event(name, values == null ? null : new HashMap<>(values)));
    }

    public void reportTrackSession(Context context) {
        if (!stopped) {
            reportedSessions++;
        }
    }

    public List<Event> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public int getReportedSessions() {
        return reportedSessions;
    }

    public String getDevKey() {
        return devKey;
    }

    public String getUninstallToken() {
        return uninstallToken;
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }
}
