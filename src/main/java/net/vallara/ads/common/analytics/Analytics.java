package net.vallara.ads.common.analytics;

import android.os.Bundle;

import java.util.Map;

import net.vallara.AcbUserConfig;

/**
 * Sends the ads library's own events to the app's analytics logger, when one is set.
 */
public class Analytics {
    public static void logEvent(String eventName, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Every value is sent as a string; a null value becomes "null".
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        send(eventName, bundle);
    }

    /**
     * keyValues holds keys and values in turn.
     */
    public static void logEvent(String eventName, String[] keyValues) {
        Bundle bundle = new Bundle();
        // An odd last key, with no value after it, is dropped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        send(eventName, bundle);
    }

    private static void send(String eventName, Bundle params) {
        AcbUserConfig.FirebaseLogger logger = AcbUserConfig.firebaseLogger;
        // Without a logger set, events are dropped.
        if (logger != null) {
            logger.logFirebaseEvent(eventName, params);
        }
    }
}
