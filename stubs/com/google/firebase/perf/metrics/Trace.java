// Stand-in for Firebase Performance Monitoring's trace: measures its time locally and writes it,
// with its attributes, to the log when stopped.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        // Logs even if never started, unlike Firebase.
        Log.d("FirebasePerformance", name + " " + attributes + ": " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
