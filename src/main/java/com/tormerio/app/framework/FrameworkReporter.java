package com.tormerio.app.framework;

import com.tormerio.app.analytics.AnalyticsDispatcher;

/**
 * Reports a session to the analytics trackers, when the user allows analytics.
 */
public class FrameworkReporter {

    public static void report() {
        // The same call AppContextProvider makes on session start and on a GDPR change.
        AnalyticsDispatcher.updateSession();
    }
}
