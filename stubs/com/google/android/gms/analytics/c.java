/*
 * Stand-in for Google Analytics (play-services-analytics), its GoogleAnalytics entry under the
 * shrunk name the app calls: it hands out trackers that keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c {
    private static c instance;
    private int dispatchPeriod;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public static synchronized c getInstance(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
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
