/*
 * Stand-in for the Flurry Analytics SDK (its servers can't be reached here): runs the session
 * state the app asks for and keeps the events logged during a session, which can be read back.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static String apiKey;
    private static FlurryAgentListener listener;
    private static volatile boolean sessionActive;
    private static final List<Map.Entry<String, Map<String, String>>> events =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, String>>>());

    public static class Builder {
        private FlurryAgentListener listener;

        /**
         * Ignored, as is the log level; the SDK sets its logcat output by them.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        /**
         * Ignored; the SDK reports uncaught exceptions when set.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
            FlurryAgent.listener = listener;
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onStartSession(Context context) {
        if (apiKey == null || sessionActive) {
            return;
        }
        sessionActive = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    /** Taken only while a session runs. */
    public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> params) {
        if (!sessionActive) {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        Map<String, String> copy = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        events.add(new java.util.AbstractMap.SimpleEntry<>(eventId, copy));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static List<Map.Entry<String, Map<String, String>>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
