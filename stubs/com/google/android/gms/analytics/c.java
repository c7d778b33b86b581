/*
 * Stand-in for Google Analytics (play-services-analytics), its GoogleAnalytics entry under the
 * shrunk name the app calls: it hands out trackers that keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class c {
    private static c instance;
    private int dispatchPeriod;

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
        return new Tracker(trackingId);
    }
}
