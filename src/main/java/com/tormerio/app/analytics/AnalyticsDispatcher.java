/*
 * Sends analytics events and session signals to two content providers in the same app, addressed
 * by URIs built from the package name, and also calls EventLogger and GoogleAnalyticsTracker
 * directly. Most public methods return silently when the FrameworkConfig analytics flag is off;
 * stopSession does not check it. Event logging is queued on one shared background handler, so
 * those calls return at once and the provider calls happen later in posting order. Session start
 * and stop, custom events and timed-event ends run on the caller's thread. Provider requests carry
 * the event name under EXTRA_EVENT_ID and a Serializable map under EXTRA_EVENT_VALUE.
 */
package com.tormerio.app.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.tormerio.app.analytics.tracking.EventLogger;
import com.tormerio.app.analytics.tracking.GoogleAnalyticsTracker;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.app.utils.AnalyticsEnabledChecker;
import com.tormerio.commons.config.ConfigStore;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.ProviderUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONObject;

public class AnalyticsDispatcher {

    /**
     * Shared by all queued logging; its thread is started once in the static initializer and is
     * not quit anywhere in this class, so every posted task runs on that one thread in the order
     * posted.
     */
    private static Handler handler;

    static {
        HandlerThread handlerThread = new HandlerThread("framework.Analytics", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Reconciles the session with the config flag: flag on starts a session, flag off stops it.
     * Both branches act only when AnalyticsEnabledChecker also reports true for the app context,
     * so with that checker false nothing happens.
     */
    public static void updateSession() {
        Context context = AppContextProvider.getInstance().getContext();
        if (FrameworkConfig.getInstance().isAnalyticsEnabled()) {
            if (AnalyticsEnabledChecker.isEnabled(context)) {
                startSession();
            }
        } else {
            if (AnalyticsEnabledChecker.isEnabled(context)) {
                stopSession();
            }
        }
    }

    public static void logEvent(String eventID) {
        if (!isEnabled())
            return;

        // An empty HashMap is Serializable, so a name-only event passes the check in
        // logEventWithParams and is sent with no values.
        logEventWithParams(eventID, new HashMap<String, String>());
    }

    public static void logCustomEvent(String category, String action, String label, String refer, Long value, Map<Integer, String> stringArgs, Map<Integer, Float> numberArgs) {
        if (!isEnabled())
            return;

        // Not queued: the tracker is called directly on the caller's thread.
        GoogleAnalyticsTracker.getInstance().sendEvent(refer, category, action, label, value, stringArgs, numberArgs);
    }

    public static void logEventWithParams(final String eventID, final Map<String, String> eventValue) {
        if (!isEnabled())
            return;
        
        // The map is not copied before posting; the task reads it later on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle extras = new Bundle();
                extras.putString("EXTRA_EVENT_ID", eventID);

                // Only a Serializable map can go into the Bundle; any other map is dropped, and in
                // a debuggable build the failing JUnit assertion throws on the handler thread
                // instead.
                if (eventValue instanceof Serializable) {
                    extras.putSerializable("EXTRA_EVENT_VALUE", (Serializable) eventValue);
                    ProviderUtils.call(getFlurryUri(AppContextProvider.getInstance().getContext()), "METHOD_LOG_EVENT", null, extras);
                } else if (InsightLog.checkDebuggable()) {
                    Assert.assertTrue("Arg 2 eventValue map must be instanceof Serializable. (Event: " + eventID + ")", false);
                }
            }
        });
    }

    public static void logEventWithArgs(String eventID, String... eventValue) {
        if (!isEnabled())
            return;

        Map<String, String> map = new HashMap<>();
        if (eventValue != null) {
            int len = eventValue.length;
            // Arguments are read as key, value pairs and an odd trailing item is dropped. Example:
            // ("a", "1", "b", "2", "c") gives len 5, reduced to 4, so the loop reads pairs at 0
            // and 2 and yields {a=1, b=2}. A null array gives an empty map.
            if (len % 2 != 0) {
                len--;
            }
            for (int i = 0; i < len; i++) {
                // The pre-increment consumes the value slot, so with the loop's i++ each pass
                // advances by two; a repeated key keeps the later value.
                map.put(eventValue[i], eventValue[++i]);
            }
        }
        logEventWithParams(eventID, map);
    }
    
    private static Uri getAppsFlyerUri(Context context) {
        // The authority is the package name plus a fixed suffix, so the target provider has to be
        // registered under that authority in the same app.
        return Uri.parse("content://" + context.getPackageName() + ".framework_appsFlyerEvent");
    }

    public static void startSession() {
        if (!isEnabled())
            return;

        // Both requests run synchronously on the caller's thread: a start to the framework_flurry
        // provider and a session-tracking request to the AppsFlyer provider.
        ProviderUtils.call(getFlurryUri(AppContextProvider.getInstance().getContext()), "METHOD_START", null, null);
        ProviderUtils.call(getAppsFlyerUri(AppContextProvider.getInstance().getContext()), "METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION", null, null);
    }

    /**
     * 结束计时事件
     */
    public static void endTimedEvent(String eventID) {
        if (!isEnabled())
            return;

        EventLogger.getInstance().endTimedEvent(eventID);
    }

    /**
     * Logs an event to AppsFlyer; events not prefixed with "lib_" must be listed in config.
     */
    public static void logAppsFlyerEvent(final String eventName, final Map<String, Object> eventValue) {
        if (!isEnabled())
            return;

        // Names starting with lib_ skip the whitelist; any other name must appear in
        // libCommons.Analytics.FlyerEvents and within its first eight entries.
        if (!eventName.startsWith("lib_")) {
            List<String> appsFlyerEvents = ConfigStore.getInstance().getList(new String[]{
                    "libCommons",
                    "Analytics", "FlyerEvents"
            });

            // With the list missing or empty nothing is sent; debuggable builds also log and throw
            // through the assertion.
            if (appsFlyerEvents == null || appsFlyerEvents.isEmpty()) {
                if (InsightLog.checkDebuggable()) {
                    InsightLog.error("AppsFlyerEvent",
                            "Please add config 'libCommons.Analytics.FlyerEvents' before call logEventToAppsFlyer('" + eventName + "').");
                    Assert.assertTrue("Please add config 'libCommons.Analytics.FlyerEvents' before call logEventToAppsFlyer('" + eventName + "').", false);
                }
                return;
            }

            // 没有在配置档的事件
            int index = 0;
            // Linear search: index ends at the match position, or at the list size when nothing
            // matches.
            for (String event : appsFlyerEvents) {
                if (TextUtils.equals(eventName, event)) {
                    break;
                }
                index++;
            }

            if (index >= appsFlyerEvents.size()) {
                if (InsightLog.checkDebuggable()) {
                    InsightLog.error("AppsFlyerEvent", "logEventToAppsFlyer('" + eventName + "') failed. Please add '" + eventName + "' to config 'libCommons.Analytics.FlyerEvents'.");
                }
                return;
            }

            // Only entries at index 0 to 7 are accepted. Example: with a ten-entry list, a name at
            // index 3 is sent and one at index 8 is refused.
            if (index >= 8) {
                if (InsightLog.checkDebuggable()) {
                    InsightLog.error("AppsFlyerEvent", "logEventToAppsFlyer('" + eventName + "') failed. Max size of config 'libCommons.Analytics.FlyerEvents' is 8.");
                }
                return;
            }
        }

        // Copying into a fresh HashMap before posting keeps later changes to the caller's map out
        // of the task and makes the Bundle value Serializable; a null map becomes empty.
        final Map<String, Object> params = new HashMap<>();
        if (eventValue != null) {
            params.putAll(eventValue);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(eventName)) {
                    // An empty map sends one event under the bare name with a null value map.
                    if (params == null || params.isEmpty()) {
                        InsightLog.debug("event name = " + eventName);
                        InsightLog.debug("AppsFlyerPublisher", eventName);
                        sendAppsFlyerEvent(eventName, null);
                    } else {
                        // Otherwise one event goes out per entry, named eventName, then _key if
                        // the key is non-empty, then _value if its text is non-empty, each
                        // carrying the whole params map. Example: "buy" with {level=5, tier=""}
                        // sends "buy_level_5" and "buy_tier", both with both entries.
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            String key = eventName;
                            if (!TextUtils.isEmpty(entry.getKey())) {
                                key += "_" + entry.getKey();
                            }
                            Object value = entry.getValue();
                            if (!(value == null || TextUtils.isEmpty(value.toString()))) {
                                key += "_" + entry.getValue();
                            }
                            InsightLog.debug("event name = " + key);
                            InsightLog.debug("AppsFlyerPublisher", key + ": " + new JSONObject(params));
                            sendAppsFlyerEvent(key, params);
                        }
                    }
                } else {
                    InsightLog.debug("event name is empty!");
                }
            }
        });
    }

    private static Uri getFlurryUri(Context context) {
        // Same package-based authority scheme as getAppsFlyerUri, with its own suffix.
        return Uri.parse("content://" + context.getPackageName() + ".framework_flurry");
    }

    public static void stopSession() {
        // Not gated by isEnabled, so updateSession reaches it when the config flag is off.
        ProviderUtils.call(getFlurryUri(AppContextProvider.getInstance().getContext()), "METHOD_STOP", null, null);
    }

    public static void logAppsFlyerEventName(String eventName) {
        // The null map becomes an empty copy in logAppsFlyerEvent, so one event with no params is
        // sent.
        logAppsFlyerEvent(eventName, null);
    }

    private static void sendAppsFlyerEvent(String name, Map<String, Object> params) {
        // Called only from the posted task, so it runs on the handler thread; a null params map is
        // passed as a null extra.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_EVENT_ID", name);
        extras.putSerializable("EXTRA_EVENT_VALUE", (Serializable) params);
        ProviderUtils.call(getAppsFlyerUri(AppContextProvider.getInstance().getContext()), "METHOD_LOG_APPFLYER_EVENT", null, extras);
        InsightLog.error("AppsFlyerEvent", "logEventToAppsFlyer('" + name + "') success, eventValue=" + params);
    }

    private static boolean isEnabled() {
        // The flag is read on every call, so a change applies to the next log call.
        return FrameworkConfig.getInstance().isAnalyticsEnabled();
    }
}
