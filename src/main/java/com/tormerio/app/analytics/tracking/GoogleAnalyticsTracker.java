/*
 * Wraps one Google Analytics Tracker in a lazily created singleton and sends event hits built from
 * the caller's fields. The constructor leaves the tracker null when the analytics library is
 * missing, the track id is empty, or the user's token is above the configured percentage;
 * sendEvent then returns without sending. Otherwise it creates a tracker with a 120-second local
 * dispatch period and with exception reporting, advertising-id collection and automatic activity
 * tracking turned on.
 */
package com.tormerio.app.analytics.tracking;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.utils.InsightLog;

import java.util.Map;

public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker instance;
    /**
     * Null means tracking is off for this process.
     */
    private Tracker tracker;

    private GoogleAnalyticsTracker() {
        try {
            Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
        } catch (ClassNotFoundException e) {
            InsightLog.debug("Google analytics library not found");
            return;
        }

        String appkey = ConfigManager.getInstance().getString("libCommons", "Analytics", "GoogleTrackId");

        if (TextUtils.isEmpty(appkey)) {
            InsightLog.error("Google key is empty");
            return;
        }

        // Samples users by token. With GooglePercentage set to 30, a token of 30 is tracked and 31
        // is not; when the entry is missing the limit is 0.
        if (FrameworkConfig.getInstance().getUserToken() > ConfigManager.getInstance().getInteger(0, new String[]{"libCommons", "Analytics", "GooglePercentage"})) {
            if (InsightLog.checkDebuggable()) {
                InsightLog.debug("Google analytics usertoken is not choosen");
            }
            return;
        }

        GoogleAnalytics analyticsInstance = GoogleAnalytics.getInstance(AppContextProvider.getInstance().getContext());
        analyticsInstance.setLocalDispatchPeriod(120);
        tracker = analyticsInstance.newTracker(appkey);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Synchronized, so the constructor runs once and its tracking decision holds for the life of
     * the process.
     */
    public synchronized static GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void sendEvent(String screenName, String category, String action, String label, Long value, Map<Integer, String> dimensions, Map<Integer, Float> metrics) {
        if (this.tracker == null) {
            return;
        }

        if (!TextUtils.isEmpty(screenName)) {
            // Set on the tracker rather than on the hit, so the name also applies to later hits
            // that pass no screen name.
            tracker.setScreenName(screenName);
        }

        // Category and action are always set, even when null.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);

        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }

        if (value != null) {
            builder.setValue(value);
        }

        if (dimensions != null && dimensions.size() != 0) {
            // Each index and value pair becomes one custom dimension on this hit only.
            for (Map.Entry<Integer, String> entry : dimensions.entrySet()) {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }

        if (metrics != null && metrics.size() != 0) {
            for (Map.Entry<Integer, Float> entry : metrics.entrySet()) {
                builder.setCustomMetric(entry.getKey(), entry.getValue());
            }
        }

        tracker.send(builder.build());

        // The hit is sent before this debug summary is built, so the logging has no effect on what
        // is sent.
        if (InsightLog.checkDebuggable()) {
            String log = "Send Google Analytics event:";
            log += "\n--------------";
            log += "\nScreenName: " + screenName;
            log += "\ncategory: " + category;
            log += "\naction: " + action;
            if (!TextUtils.isEmpty(label)) {
                log += "\nlabel: " + label;
            }
            if (value != null) {
                log += "\nvalue: " + value;
            }
            if (dimensions != null && dimensions.size() != 0) {
                log += "\ndimensions: " + dimensions;
            }
            if (metrics != null && metrics.size() != 0) {
                log += "\nmetrics: " + metrics;
            }
            log += "\n--------------";
            InsightLog.debug(log);
        }
    }

}
