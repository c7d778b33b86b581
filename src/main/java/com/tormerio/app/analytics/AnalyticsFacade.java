/*
 * Static pass-through to AnalyticsDispatcher with matching signatures, so the enabled check,
 * background queuing and argument rules all live there; it omits the dispatcher's session calls
 * and the name-only AppsFlyer call.
 */
package com.tormerio.app.analytics;

import java.util.Map;

public class AnalyticsFacade {

    public static void logEvent(String eventID) {
        AnalyticsDispatcher.logEvent(eventID);
    }

    public static void logCustomEvent(String category, String action, String label, String refer, Long value, Map<Integer, String> stringArgs, Map<Integer, Float> numberArgs) {
        AnalyticsDispatcher.logCustomEvent(category, action, label, refer, value, stringArgs, numberArgs);
    }

    public static void logEventWithParams(String eventID, Map<String, String> eventValue) {
        AnalyticsDispatcher.logEventWithParams(eventID, eventValue);
    }

    public static void logEventWithArgs(String eventID, String... eventValue) {
        // Same pairing rule applies: an odd trailing argument is dropped.
        AnalyticsDispatcher.logEventWithArgs(eventID, eventValue);
    }

    /**
     * 结束计时事件
     */
    public static void endTimedEvent(String eventID) {
        AnalyticsDispatcher.endTimedEvent(eventID);
    }

    public static void logAppsFlyerEvent(String eventName, Map<String, Object> eventValue) {
        AnalyticsDispatcher.logAppsFlyerEvent(eventName, eventValue);
    }

}
