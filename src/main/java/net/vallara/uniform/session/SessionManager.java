/*
 * Turns activity start and stop events into app sessions, through one process-wide instance.
 * init() registers lifecycle callbacks that keep a count of started activities whose class is not
 * blacklisted. When the count goes from 0 to 1, a foreground broadcast is sent and a session
 * starts. When it drops back to 0, a background broadcast is sent and the session ends, either at
 * once or after a configured timeout that a new activity start cancels. Starting and ending a
 * session update the durable totals in sessionPrefs, log analytics events, send SESSION_START and
 * SESSION_END broadcasts, notify content URIs and post manual-session calls to a worker thread.
 * The per-run state (started flag, WAIT_END, counter, current start time, blacklist) lives in
 * flagStore. Call init() before any other method, because context and both stores stay null until
 * then.
 */
package net.vallara.uniform.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.app.framework.FrameworkReporter;
import com.tormerio.commons.config.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.hyperdata.MemoryStore;
import net.vallara.land.session.SessionCallback;
import net.vallara.land.session.SessionTracker;
import net.vallara.land.utils.AppVersionInfo;
import net.vallara.land.utils.Logger;
import net.vallara.land.utils.RepeatingTask;
import net.vallara.uniform.support.AutopilotBridge;
import net.vallara.uniform.support.MarketUtils;
import net.vallara.uniform.support.VersionInfo;

public class SessionManager {

    /**
     * The instance is created the first time getInstance() loads this holder class; class
     * initialisation guarantees that it is built only once.
     */
    private static class SingletonHolder {
        private final static SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Context context;

    /**
     * Durable session totals: session count, first start time, total usage seconds, last end time
     * and last version info.
     */
    private KeyValueStore sessionPrefs;

    /**
     * Per-run state: the started flag, the WAIT_END flag, the activity counter, the current start
     * time, the event switches and the blacklist.
     */
    private MemoryStore flagStore;

    /**
     * Runs on the dedicated HandlerThread created in init(); here it is used only to post the
     * AutopilotBridge start and end calls.
     */
    private Handler workerHandler;
    /**
     * Replaced with a fresh task on every activity start, after the old one is cancelled;
     * onActivityStop starts it when the last activity stops.
     */
    private RepeatingTask sessionEndTimer;
    private final Object lock=new Object();

    /**
     * Makes repeated init() calls return without doing anything.
     */
    private volatile boolean initialized = false;

    private boolean versionInfoSaved;          //Flag used to avoid saving version info multiple times


    private SessionManager() {

    }

    /**
     * Any exception while sending is printed and swallowed, so a failed broadcast does not stop
     * the session bookkeeping around it.
     */
    private void broadcastIntent(Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every id from SessionTracker to the stored blacklist map with an empty value; keys
     * already in the map keep their values. The lifecycle callbacks compare these keys with
     * activity.getClass().getName(), so an id only has an effect if it matches a fully qualified
     * class name.
     */
    private synchronized void updateBlacklist() {
        Map<String, String> map = flagStore.getMap("hs.app.session.blacklist");
        for (String id : SessionTracker.getInstance().getSessionIds()){
            if (!map.containsKey(id)){
                map.put(id, "");
            }
        }
        flagStore.putMap("hs.app.session.blacklist",map);

    }

    //Called when the first activity starts
    private void broadcastEnterForeground() {
        Intent intent = new Intent("hs.app.session.ENTER_FOREGROUND");
        // Restricting the intent to the app's own package keeps the broadcast inside the app; the
        // same applies to the other session intents.
        intent.setPackage(context.getPackageName());
        broadcastIntent(intent);
    }

    //Called when all activities are stopped
    private void broadcastEnterBackground() {
        Intent intent = new Intent("hs.app.session.ENTER_BACKGROUND");
        intent.setPackage(context.getPackageName());
        broadcastIntent(intent);
    }


    //Called when 'activityCounter' goes from 0 -> 1
    private void startSession() {
        // A second start without an end in between only logs a warning; the started flag also
        // makes endSession ignore an end that has no start.
        if (flagStore.getBoolean("hs.app.session.started", false)) {
            Logger.warnTagged("UniformSessionManager", "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());

            return;
        } else {
            flagStore.putBoolean("hs.app.session.started", true);
        }

        Logger.debugTagged("UniformSessionManager", "startSession(), start, thread id = " + Thread.currentThread().getId());

        // Runs before reportMarketInfo, so the App_Opened event already sees the incremented
        // session count and the recorded first start time.
        loadSessionInfo();

        reportMarketInfo();

        // With events disabled, no broadcast, URI notification or manual-session call is made, and
        // cached.event is set to true instead.
        if (flagStore.getBoolean("hs.app.session.event.enable", true)) {
            Logger.debugTagged("UniformSessionManager", "startSession(), notify session start, action: hs.app.session.SESSION_START");

            Intent intent = new Intent("hs.app.session.SESSION_START");
            intent.setPackage(context.getPackageName());
            // The session id is the total count that loadSessionInfo just incremented, so the
            // third session ever has id 3; endSession sends the same number.
            intent.putExtra("hs.app.session.SESSION_ID", sessionPrefs.getInt("hs.app.session.total_session_count", 0));
            broadcastIntent(intent);

            Logger.debugTagged("UniformSessionManager", "startSession(), before notify session start");
            context.getContentResolver().notifyChange(getStartUri().buildUpon()
                    .appendEncodedPath(String.valueOf(sessionPrefs.getInt("hs.app.session.total_session_count", 0)))
                    .build(), null);
            Logger.debugTagged("UniformSessionManager", "startSession(), after notify session start");

            flagStore.putBoolean("hs.app.session.cached.event", false);

            // The AutopilotBridge call runs on the worker thread, not on the caller's thread.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {

                    AutopilotBridge.startManualSession(context);
                }
            });
        } else {
            flagStore.putBoolean("hs.app.session.cached.event", true);
        }

        Logger.debugTagged("UniformSessionManager", "startSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    private void reportMarketInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("CurrentMarket", MarketUtils.getCurrentMarket());
        info.put("Location", Locale.getDefault().getCountry());
        AnalyticsFacade.logEventWithParams("MarketInfo", info);

        reportAppOpened();

        FrameworkReporter.report();
    }

    /**
     * Sorts the running totals into coarse buckets for the App_Opened event.
     */
    private void reportAppOpened() {
        Map<String, String> params = new HashMap<String, String>();

        int totalUsageCount = SessionStats.getSessionCount();
        // Count buckets include their lower bound: 4 gives "0-4", 5 gives "5-9" and 100 gives
        // "100+".
        if (totalUsageCount < 5) {
            params.put("UsageCount", "0-4");
        } else if (totalUsageCount >= 5 && totalUsageCount < 10) {
            params.put("UsageCount", "5-9");
        } else if (totalUsageCount >= 10 && totalUsageCount < 50) {
            params.put("UsageCount", "10-49");
        } else if (totalUsageCount >= 50 && totalUsageCount < 100) {
            params.put("UsageCount", "50-99");
        } else {
            params.put("UsageCount", "100+");
        }

        // The float total is truncated to whole seconds. Time buckets include their upper bound:
        // 300 s gives "0-5min" and 301 s gives "5-10min".
        int totalUsageSecond = (int) SessionStats.getTotalUsageSeconds();
        if (totalUsageSecond <= 5 * 60) {
            params.put("UsageTime", "0-5min");
        } else if (totalUsageSecond > 5 * 60 && totalUsageSecond <= 10 * 60) {
            params.put("UsageTime", "5-10min");
        } else if (totalUsageSecond > 10 * 60 && totalUsageSecond <= 30 * 60) {
            params.put("UsageTime", "10-30min");
        } else if (totalUsageSecond > 30 * 60 && totalUsageSecond <= 60 * 60) {
            params.put("UsageTime", "30-60min");
        } else {
            params.put("UsageTime", "1hour+");
        }


        params.put("Firmware", android.os.Build.VERSION.RELEASE);


        long currentTimeMillis = System.currentTimeMillis();
        long firstSessionStartTime = SessionStats.getFirstSessionStartTime();

        long usageDays = 0;
        // Counts day boundaries of epoch milliseconds (UTC days) and adds 1. A first start on day
        // index 19000 and a current time on day 19002 give 3; the same day gives 1. If the clock
        // is at or before the first start, the value stays 0.
        if (currentTimeMillis > firstSessionStartTime)
            usageDays = currentTimeMillis / DateUtils.DAY_IN_MILLIS - firstSessionStartTime / DateUtils.DAY_IN_MILLIS + 1;
        params.put("UsageDays", String.valueOf(usageDays));

        AnalyticsFacade.logEventWithParams("App_Opened", params);
    }

    //Called when 'activityCounter' goes from 1 -> 0, directly or after the end timeout
    private void endSession() {
        // An end with no active session only logs a warning, so the timer and a direct end cannot
        // both close the same session.
        if (!flagStore.getBoolean("hs.app.session.started", false)) {

            Logger.warnTagged("UniformSessionManager", "endSession(), duplicated session END!");
            return;
        }

        Logger.debugTagged("UniformSessionManager", "endSession(), start, thread id = " + Thread.currentThread().getId());
        // Must run before the started flag is cleared and before the next session's
        // loadSessionInfo overwrites the current start time, because it reads that start time.
        saveSessionInfo();
        AnalyticsFacade.logEvent("App_Closed");
        flagStore.putBoolean("hs.app.session.started", false);

        // With events disabled, the totals are still saved and App_Closed is still logged; only
        // the broadcast, the URI notification and the manual-session call are skipped.
        if (flagStore.getBoolean("hs.app.session.event.enable", true)) {
            Logger.debugTagged("UniformSessionManager", "endSession(), notify session end, event: hs.app.session.SESSION_END");

            Intent intent = new Intent("hs.app.session.SESSION_END");
            intent.setPackage(context.getPackageName());
            // The count changes only in loadSessionInfo, so this id equals the id sent when this
            // session started.
            intent.putExtra("hs.app.session.SESSION_ID", sessionPrefs.getInt("hs.app.session.total_session_count", 0));
            broadcastIntent(intent);

            Logger.debugTagged("UniformSessionManager", "endSession(), before notify session end");
            context.getContentResolver().notifyChange(getEndUri().buildUpon()
                    .appendEncodedPath(String.valueOf(sessionPrefs.getInt("hs.app.session.total_session_count", 0)))
                    .build(), null);
            Logger.debugTagged("UniformSessionManager", "endSession(), after notify session end");

            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    AutopilotBridge.endManualSession(context);
                }
            });
        }
        flagStore.putBoolean("hs.app.session.cached.event", false);

        Logger.debugTagged("UniformSessionManager", "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    private void loadSessionInfo() {
        long startTime = System.currentTimeMillis();
        // Stores the wall-clock start time; saveSessionInfo later subtracts it from the end time
        // to get the session length.
        flagStore.putLong("hs.app.session.current.start.time", startTime);

        // Example: a stored count of 2 becomes 3, and 3 is the id of the new session.
        int sessionCount = sessionPrefs.getInt("hs.app.session.total_session_count", 0);
        sessionCount++;
        sessionPrefs.putInt("hs.app.session.total_session_count", sessionCount);

        Logger.debugTagged("UniformSessionManager", "loadSessionInfo(), session id = " + sessionCount);

        long firstSessionStartTime = sessionPrefs.getLong("hs.app.session.first_session_start_time", 0);
        // The first start time is written only while it is missing or not positive, so it stays
        // fixed after the first session.
        if (firstSessionStartTime <= 0) {
            sessionPrefs.putLong("hs.app.session.first_session_start_time", startTime);
        }
    }

    private void saveSessionInfo() {
        float oldTotalUsageSeconds = sessionPrefs.getFloat("hs.app.session.total_usage_seconds", 0.0f);

        long endTime = System.currentTimeMillis();
        // The long division drops the milliseconds before the result becomes a float, so a 2,500
        // ms session adds 2.0 seconds.
        float sessionDuration = (endTime - getCurrentStartTime()) / DateUtils.SECOND_IN_MILLIS;

        float totalUsageSeconds = oldTotalUsageSeconds + sessionDuration;
        sessionPrefs.putFloat("hs.app.session.total_usage_seconds", totalUsageSeconds);
        sessionPrefs.putLong("hs.app.session.last_session_end_time", endTime);

        Logger.debugTagged("UniformSessionManager", "saveSessionInfo(), totalUsageMillis: " + totalUsageSeconds + ", sessionDuration:" + sessionDuration);

        // Version info is written only at the first session end for this instance; later ends skip
        // it.
        if (!versionInfoSaved) {
            AppVersionInfo appVersionInfo = new AppVersionInfo();
            appVersionInfo.versionCode = VersionInfo.getVersionCode(context);
            appVersionInfo.appVersion = VersionInfo.getVersionName(context);
            appVersionInfo.osVersion = VersionInfo.getOsVersion();
            sessionPrefs.putString("hs.app.session.LAST_VERSION_INFO", appVersionInfo.toString());

            versionInfoSaved = true;
        }

    }

    public void init(Application application) {
        if (initialized)
            return;
        // The flag is set before any setup, so a nested or repeated call returns at once.
        initialized = true;

        this.context = application;
        this.sessionPrefs = HyperDataStore.getStore("framework_session");
        this.flagStore = HyperDataStore.getMemoryStore();

        HandlerThread st = new HandlerThread("Uniform_Session_Thread");
        // The thread must be started before getLooper() can return its looper.
        st.start();
        this.workerHandler = new Handler(st.getLooper());

        this.sessionEndTimer = new RepeatingTask();


        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A blacklisted activity neither raises nor lowers the counter, which keeps starts
                // and stops balanced as long as the blacklist does not change between them.
                if (flagStore.getMap("hs.app.session.blacklist").containsKey(activity.getClass().getName()))
                    return;

                onActivityStart();
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (flagStore.getMap("hs.app.session.blacklist").containsKey(activity.getClass().getName()))
                    return;

                onActivityStop();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });


        // Fills the blacklist after the callbacks are registered; the callbacks read the map again
        // on each event, so later changes to it also take effect.
        updateBlacklist();
        // Registers an empty SessionCallback with SessionTracker.
        SessionTracker.getInstance().addExtra(new SessionCallback() {
        });

    }


    public void onActivityStart() {
        Logger.debugTagged("UniformSessionManager", "onActivityStart(), start, thread id = " + Thread.currentThread().getId());
        //Cancel a pending session end timer and clear the 'WAIT_END' flag.

        sessionEndTimer.cancel();
        // We create a new timer so that we can start it later if needed.
        sessionEndTimer = new RepeatingTask();

        // Clearing WAIT_END also stops a timer run that is already queued from ending the session,
        // because that run checks the flag first.
        if (flagStore.getBoolean("hs.app.session.WAIT_END", false)) {
            flagStore.putBoolean("hs.app.session.WAIT_END", false);
        }

        int activityNum = flagStore.getInt("hs.app.session.activity.counter", 0);
        // A return within the timeout makes the count go from 0 to 1 while the session is still
        // marked started, so startSession only logs a duplicate and the session simply continues.
        flagStore.putInt("hs.app.session.activity.counter", activityNum + 1);

        if (activityNum == 0) {
            Logger.debugTagged("UniformSessionManager", "onActivityStart(), application goes to front, current time: " + SystemClock.elapsedRealtime() + ", thread id = " + Thread.currentThread().getId());
            broadcastEnterForeground();
            startSession();
        }
        // Logs the count as it was before this increment.
        Logger.debugTagged("UniformSessionManager", "onActivityStart(), end(), activityCounter = " + activityNum + ", thread id = " + Thread.currentThread().getId());
    }

    public void onActivityStop() {
        Logger.debugTagged("UniformSessionManager", "onActivityStop(), start");

        int activityNum = flagStore.getInt("hs.app.session.activity.counter", 0);
        activityNum--;
        // A stop without a matching start is clamped at 0, so the counter never goes negative.
        if (activityNum < 0) {
            Logger.errorTagged("UniformSessionManager", "ERROR: activity count < 0 !!!");
            activityNum = 0;
        }
        flagStore.putInt("hs.app.session.activity.counter", activityNum);

        if (activityNum == 0) {
            broadcastEnterBackground();

            // The config value is in seconds and defaults to 10, which gives 10,000 ms. A value of
            // 0 or less ends the session at once. Values above 2,147,483 seconds overflow the int
            // product.
            int timeoutMills = Config.getInteger(10,
                    new String[]{"System", "SessionEndConfig", "Timeout"}) *
                    (int) DateUtils.SECOND_IN_MILLIS;
            if (timeoutMills <= 0) {
                endSession();
            } else {
                flagStore.putBoolean("hs.app.session.WAIT_END", true);
                // The end runs on the main looper after the timeout, and only if no activity start
                // has cleared WAIT_END in the meantime.
                sessionEndTimer.start(new Runnable() {
                    @Override
                    public void run() {
                        if (!flagStore.getBoolean("hs.app.session.WAIT_END", false)) {
                            return;
                        }
                        Logger.debugTagged("UniformSessionManager", "Trigger Session_end from timer");
                        endSession();
                    }
                }, timeoutMills, new Handler(Looper.getMainLooper()));
            }
        }

        Logger.debugTagged("UniformSessionManager", "onActivityStop(), end, activityCounter = " + activityNum + ", thread id = " + Thread.currentThread().getId());
    }

    public boolean isSessionStarted() {

        // True between startSession and endSession, including the timeout wait after the last
        // activity stops.
        return flagStore.getBoolean("hs.app.session.started", false);
    }

    public long getFirstSessionStartTime() {
        // Returns 0 until a first session has started.
        return sessionPrefs.getLong("hs.app.session.first_session_start_time", 0);
    }

    public long getCurrentStartTime() {

        // Returns 0 before the first session of this run.
        return flagStore.getLong("hs.app.session.current.start.time", 0);
    }

    public float getTotalUsageSeconds() {
        return  sessionPrefs.getFloat("hs.app.session.total_usage_seconds", 0.0f);
    }

    public int getTotalSessionCount() {
        return sessionPrefs.getInt("hs.app.session.total_session_count", 0);
    }

    public AppVersionInfo getLastVersionInfo() {
        // Passes null to fromJson when no version info has been saved yet.
        return AppVersionInfo.fromJson(sessionPrefs.getString("hs.app.session.LAST_VERSION_INFO", null));
    }

    Uri getStartUri() {
        // Base URI for start notifications; startSession appends the session id to it.
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/start");
    }

    Uri getEndUri() {
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/end");
    }



}
