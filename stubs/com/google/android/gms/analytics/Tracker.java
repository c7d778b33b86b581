/*
 * Stand-in for Google Analytics (play-services-analytics): a tracker keeps the hits it is sent,
 * each with its screen name, as nothing can be sent to the service from here.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private final boolean[] switches = new boolean[3];
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // a, b and c are the tracker's three on/off switches under their shrunk names.
    public void a(boolean enabled) {
        switches[0] = enabled;
    }

    public void b(boolean enabled) {
        switches[1] = enabled;
    }

    public void c(boolean enabled) {
        switches[2] = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("tid", trackingId);
        if (screenName != null) {
            sent.put("cd", screenName);
        }
        hits.add(sent);
    }

    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
