package com.tormerio.app.analytics.tracking;

import com.tormerio.app.analytics.AnalyticsDispatcher;

/**
 * Timed events: none is started, so an ended one is logged as a plain event.
 */
public class EventLogger {
    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    /**
     * No start is recorded, so no duration is measured; only the id is sent.
     */
    public void endTimedEvent(String eventId) {
        AnalyticsDispatcher.logEvent(eventId);
    }
}
