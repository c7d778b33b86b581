/*
 * Stand-in for Google Analytics (play-services-analytics), its GoogleAnalytics entry: it hands
 * out trackers that keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int dispatchPeriod;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Stored only; nothing is ever dispatched, unlike the SDK.
        dispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.put(trackingId, tracker);
        return tracker;
    }

    /** The tracker last made for the id. */
    public Tracker getTracker(String trackingId) {
        return trackers.get(trackingId);
    }
}
