/*
 * Sends analytics events as signed JSON POST requests to a configured endpoint, but only while a
 * config switch is on. logEvent hands each event to one lazily created background handler thread.
 * There the caller's data gets device, app and region fields and is wrapped as {"data":[event]}
 * before the send. init() logs an app_launch event and subscribes a listener that logs
 * session_start and session_end. When attribution is enabled, init() also waits for one
 * attribution result notification and logs it as a media_source event. A response body that is not
 * the exact expected string is reported as an error event through a separate analytics call.
 */
package com.talsaria.analytics;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.app.analytics.appsflyer.AppsFlyerData;
import com.tormerio.app.analytics.appsflyer.AppsFlyerPublisher;
import com.tormerio.commons.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.vallara.land.d.HttpConnection;
import net.vallara.land.connection.JsonHttpConnection;
import net.vallara.land.d.a.HttpTask;
import net.vallara.land.notify.EventListener;
import net.vallara.land.session.Session;
import net.vallara.land.session.SessionListener;
import net.vallara.land.session.SessionTracker;
import net.vallara.land.utils.DeviceUtils;
import com.tormerio.commons.utils.ErrorInfo;
import net.vallara.land.utils.ExtraBundle;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.support.AppBasicInfo;
import net.vallara.uniform.support.VersionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {

    /**
     * Created by getLogHandler() when the first event is sent, so logging works even when the
     * switch is turned on after init().
     */
    private static Handler logHandler;

    /**
     * Success is decided by exact string equality with this body, trailing newline included, so a
     * body with other whitespace or extra fields counts as an error.
     */
    private static String successResponse = "{\"meta\":{\"code\":200}}\n";
    private static EventListener mediaSourceListener;


    /**
     * Formats epoch milliseconds as a UTC timestamp with a literal Z, for example 0 becomes
     * "1970-01-01T00:00:00Z"; each call builds its own SimpleDateFormat, so concurrent calls share
     * no formatter state.
     */
    public static String formatTime(long timeStamp) {
        Date date = new Date();
        date.setTime(timeStamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Same pattern and zone as formatTime but takes a Date; the send path uses it to stamp
     * log_time at the moment the event is built.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Does nothing unless the switch is on at call time, so if the switch is turned on later,
     * logEvent starts working but the session and media-source events are never registered.
     */
    public static void init() {
        if (!isEnabled())
            return;
        // The formatted first_login_time set here survives enrichment because the send path only
        // fills that key when it is absent.
        JSONObject firstLaunchJson = new JSONObject();
        try {
            firstLaunchJson.put("first_login_time", formatTime(getFirstLaunchTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logEvent("app_launch", firstLaunchJson);

        SessionTracker.getInstance().addListener(sessionListener);

        registerMediaSourceListener();
    }


    /**
     * The map's entries become the event's custom fields, and the common fields are added to them
     * on the log thread.
     */
    public static void logEvent(final String eventName, Map<String, Object> data) {
        logEvent(eventName, new JSONObject(data));
    }

    /**
     * Builds and sends the event on the log thread. The caller's JSONObject is changed in place:
     * common fields are added to it, and a key the caller already set is overwritten if it shares
     * a name with one of them, except first_login_time, which app_launch sets in its own form.
     */
    public static void logEvent(final String eventName, final JSONObject data) {
        // Checked on the calling thread, so an event logged while the switch is off is dropped,
        // not queued.
        if (!isEnabled())
            return;
        getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null payload is replaced by an empty object so the common fields still form a
                // complete event.
                final JSONObject json;
                JSONObject object;
                if (data == null)
                    json = new JSONObject();
                else
                    json = data;

                object = new JSONObject();

                JSONArray array = new JSONArray();
                try {
                    json.put("uid", HSApplication.getInstallationUUID());
                    json.put("package", "solitaire");
                    json.put("action", eventName);
                    json.put("log_time", formatDate(new Date()));
                    json.put("platform", "android");
                    json.put("language", Locale.getDefault().getDisplayLanguage());
                    json.put("region", RegionInfo.getInstance().getCountry());
                    json.put("app_version", VersionInfo.getVersionName(HSApplication.getContext()));
                    json.put("os_version", VersionInfo.getOsVersion());
                    json.put("device_brand", android.os.Build.MANUFACTURER);
                    json.put("device_model", DeviceUtils.getDeviceModel());
                    json.put("n_time_zone", RegionInfo.getInstance().getLocationState());
                    // Only app_launch from init() sets this key in advance; every other event gets
                    // the install time exactly as AppBasicInfo returns it, not formatted.
                    if (!json.has("first_login_time"))
                        json.put("first_login_time", AppBasicInfo.getInstallTime());
                    json.put("first_launch_app_version", HSApplication.getFirstLaunchInfo().appVersion);
                    // The request body is a one-element array under "data", holding the same json
                    // object the caller passed in.
                    array.put(json);
                    object.put("data", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each config read falls back to its first argument when the key path is missing,
                // and all three are read per event, so config changes apply to the next send.
                String url = Config.getString("https://dev-service.telemetry.example/pixel/upload/log", "Application", "ES_URL");
                String sigName = Config.getString("YOUR_ES_SIG_HASH_KEY", "Application", "ESSigHashKey");
                String sigKey = Config.getString("1", "Application", "ESSigKey");

                JsonHttpConnection task = new JsonHttpConnection(url, HttpTask.HttpMethod.POST, object);
                task.setSignature(sigName, sigKey);

                task.setConnectionListener(new HttpConnection.ConnectionListener() {
                    @Override
                    public void onConnectionFinished(HttpConnection connection) {
                        // On success the debug dump prints json, which is the caller's object
                        // after enrichment.
                        if (connection.getBodyString().equals(successResponse)) {
                            if (!HSApplication.isDebugging)
                                return;
                            Log.d("CGLog", "\n" +
                                    "******************** \n eventName : " + eventName + "\n"
                                    + json.toString() + "\n" +
                                    "**********************");
                        } else {
                            // The error event carries only the event name, not the response body
                            // or code.
                            java.util.Map<String, String> params = new HashMap<>();
                            params.put("eventName", eventName);
                            AnalyticsFacade.logEventWithParams("ES_log_error", params);
                            if (!HSApplication.isDebugging)
                                return;
                            Log.d("CGLog", "event error  getResponseCode : " + connection.getResponseCode() + " body message : " + connection.getBodyString());
                        }
                    }
                    @Override
                    public void onConnectionFailed(HttpConnection connection, ErrorInfo error) {
                        // A failed connection is only logged at debug level and the event is not
                        // retried.
                        Logger.debugTagged("ES connection failed", eventName);
                    }
                });
                task.startAsync();
            }
        });

    }

    /**
     * Synchronized so that concurrent first calls create a single HandlerThread; the thread is
     * never quit, and events run one at a time in the order they were posted.
     */
    private static synchronized Handler getLogHandler() {
        if (logHandler == null) {
            HandlerThread thread = new HandlerThread("CGLogHandlerThread");
            thread.start();
            logHandler = new Handler(thread.getLooper());
        }
        return logHandler;
    }

    public static boolean isEnabled() {
        // Read from config on every call, and false when the key is missing.
        return Config.getBoolean(false, "Application", "FeatureSwitch", "ESEnable");
    }

    //======================================== media source =======================================//

    private static SessionListener sessionListener = new SessionListener() {
        @Override
        public void sessionStart(Session session) {
            // Each session boundary from SessionTracker produces an event that has only the common
            // fields.
            logEvent("session_start", new JSONObject());
        }

        @Override
        public void sessionEnd(Session session) {
            logEvent("session_end", new JSONObject());
        }
    };

    /**
     * Maps stored attribution info to a label: UNKNOWN gives "unknown" and ORGANIC gives
     * "installMode_Organic". Otherwise a media source of "x" with an empty campaign gives
     * "x_null"; with no media source the agency is used, and if that is empty too the result is
     * "unknown".
     */
    public static String getInstallMode() {
        AppsFlyerData.InstallInfo installInfo = AppsFlyerPublisher.loadInstallInfo(HSApplication.getContext());
        if (installInfo.getInstallStatus() == AppsFlyerData.InstallInfo.InstallStatus.UNKNOWN) {
            return "unknown";
        } else if (installInfo.getInstallStatus() == AppsFlyerData.InstallInfo.InstallStatus.ORGANIC) {
            return "installMode_Organic";
        } else {
            if (!TextUtils.isEmpty(installInfo.getMediaSource())) {
                return installInfo.getMediaSource() + "_" + (TextUtils.isEmpty(installInfo.getCampaign()) ? "null" : installInfo.getCampaign());
            } else if (!TextUtils.isEmpty(installInfo.getAgency())) {
                return installInfo.getAgency();
            }
        }
        return "unknown";
    }

    /**
     * Returns the install time, so app_launch's first_login_time is the install time, formatted.
     */
    public static long getFirstLaunchTime() {
        return AppBasicInfo.getInstallTime();
    }

    /**
     * Subscribes only if attribution is enabled when init runs; the listener removes itself after
     * its first notification, so media_source is logged at most once per subscription.
     */
    private static void registerMediaSourceListener() {
        AppsFlyerData.InstallInfo installInfo = AppsFlyerPublisher.loadInstallInfo(HSApplication.getContext());
        if (installInfo.isAttributionEnabled()) {
            mediaSourceListener = new net.vallara.land.notify.EventListener() {
                @Override
                public void onEvent(String eventName, ExtraBundle bundle) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("source", getInstallMode());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    logEvent("media_source", jsonObject);
                    // Unsubscribing after the first result keeps later attribution notifications
                    // from logging media_source again.
                    net.vallara.land.notify.NotificationCenter.unsubscribe("hs.app.appsflyer.result", this);
                }
            };
            net.vallara.land.notify.NotificationCenter.subscribe("hs.app.appsflyer.result", mediaSourceListener);

        }
    }
}
