/*
 * Sets up the app process: it chooses the config file, optionally initializes AcbUserConfig, and
 * in the main process starts GDPR handling, the Autopilot config-fetch receiver, session
 * listening, ad placements, analytics and crash reporting. The static autopilotAvailable flag is
 * shared between that receiver, which sets it, and a 5-second timer started by autopilotLog, which
 * reports whether the first config had arrived. Funnel events are logged at most once per flag in
 * two preference files, and the active-user file is wiped by resetDailyFunnel once a 24-hour
 * window has passed.
 */
package solitaire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdSettings;
import com.tormerio.app.alerts.AlertManager;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.talsaria.analytics.EventLogger;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbUserConfig;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.ads.rewarded.RewardedAdManager;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.autopilot.Autopilot;
import net.vallara.land.session.SessionListener;
import net.vallara.land.session.SessionTracker;
import net.vallara.land.session.Session;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.support.VersionInfo;

public class SolitaireApplication extends HSApplication {
    /**
     * Whole seconds since the epoch at which autopilotLog ran.
     */
    public static Long autopilotTimeStamp;
    /**
     * Set to true by the config-fetch receiver; nothing shown resets it to false.
     */
    public static boolean autopilotAvailable = false;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Added in onCreate only in the main process and removed in onTerminate.
     */
    private SessionListener sessionChangedListener = new SessionListener() {
        @Override
        public void sessionStart(Session session) {
            AlertManager.dismissAlert();
        }

        @Override
        public void sessionEnd(Session session) {
            NativeAPI.sharedInstance().sessionEndJS();
        }
    };

    private void autopilotLog() {
        autopilotTimeStamp = System.currentTimeMillis() / 1000;
        // A Handler built without a Looper uses the current thread's one, here the main thread
        // during onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("[Application] -- 5s time out");
                Map<String, String> logMap = new HashMap<String, String>();
                // "no_time_out" if the receiver fired within the 5000 ms, otherwise "time_out".
                logMap.put("time_out", SolitaireApplication.isAutopilotAvailable() ? "no_time_out" : "time_out");
                AnalyticsFacade.logEventWithParams("AutopilotConfig_FirstStart_Received", logMap);
            }
        }, 5000);
    }

    public static boolean isAutopilotAvailable() {
        return autopilotAvailable;
    }

    /**
     * True only when the version code stored at first launch equals the installed one, so after an
     * app update it returns false.
     */
    public static boolean isNewUser() {
        return HSApplication.getFirstLaunchInfo().appVersionCode == VersionInfo.getVersionCode(HSApplication.getContext());
    }

    /**
     * Counts whole 24-hour periods, not calendar days: a logDate 23 hours old gives 0 and true, 30
     * hours old gives 1 and false. A missing logDate defaults to now and so gives true.
     */
    private boolean isSameDay() {
        SharedPreferences sp = HSApplication.getContext().getSharedPreferences("activeUserFunnel", Context.MODE_PRIVATE);
        long logTime = sp.getLong("logDate", new Date().getTime());
        long sectionTime = new Date().getTime() - logTime;
        return (int) (sectionTime / (24 * 60 * 60 * 1000)) == 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes in secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public String getConfigFileName() {
        boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        return isDebuggable ? "config-d.ya" : "config-r.ya";
    }

    /**
     * New-user flags are never cleared in the shown code, so each event name is logged to that
     * funnel once while the flag stays stored; active-user flags are wiped by resetDailyFunnel, so
     * each event is logged there once per 24-hour window.
     */
    public void logDailyFunnel(String eventName){
        SharedPreferences sp = getSharedPreferences("newUserFunnel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Older users skip only the new-user funnel; the active-user one below is for all users.
        if(!sp.getBoolean(eventName, false) && isNewUser()){
            editor.putBoolean(eventName, true);
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("Funnel_NewUser", eventName);
            editor.apply();
            AnalyticsFacade.logEventWithParams("Funnel_Daily", logMap);
        }
        sp = HSApplication.getContext().getSharedPreferences("activeUserFunnel", Context.MODE_PRIVATE);
        editor = sp.edit();
        if(!sp.getBoolean(eventName, false)){
            editor.putBoolean(eventName, true);
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("Funnel_ActiveUser", eventName);
            editor.apply();
            AnalyticsFacade.logEventWithParams("Funnel_Daily", logMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the Utils.shouldStatisticWorkDay check further down in this method.
        Utils.setStatisticWorkDayCondition();

        Logger.debugTagged("TimeTracker", "[Application] -> initialization started");
        Logger.setEnabled(true);

        // AcbUserConfig is initialized only when the stored flag is explicitly false; the game
        // screen writes it when it opens.
        SharedPreferences sp = getSharedPreferences("User", Context.MODE_PRIVATE);
        boolean isFirstLaunch = sp.getBoolean("is_first_lording", true);
        if (!isFirstLaunch) {
            AcbUserConfig.getInstance().initialize(HSApplication.getInstance());
        }

        // onCreate runs in every process of the app; the setup in this block runs only in the main
        // process, while the funnel reset and logging below run in all of them.
        if (isMainProcess()) {
            GDPRManager.getInstance().init();

            // Registered before Autopilot.initialize and autopilotLog, so the receiver is already
            // in place when the 5-second timer starts.
            registerAutopilotBroadcastReceiver();

            SessionTracker.getInstance().addListener(sessionChangedListener);

            AdSettings.addTestDevice("69297556984b00aab2d81182f50666d0");
            RewardedAdManager.getInstance().activatePlacements(new String[]{"Reward0"});

            NativeAdManager.getInstance().activatePlacements("NewGameCard0");
            ExpressAdManager.getInstance().activePlacements("Banner0");
            InterstitialAdManager.getInstance().activatePlacements(new String[]{"GameWon0"});
            InterstitialAdManager.getInstance().activatePlacements(new String[]{"Tail"});
            InterstitialAdManager.getInstance().activatePlacements(new String[]{"Head"});

            EventLogger.init();

            Fabric.with(this, new Crashlytics());
            Autopilot.initialize(this);

            if (Utils.shouldStatisticWorkDay()) {
                Utils.addWorkDay();
                // The work_day audience property is set only when Utils reports that the counter
                // should advance.
                Autopilot.setAudienceIntProperty("work_day", Utils.getWorkDay());
            }

            // The timer starts after Autopilot.initialize, so the 5 seconds show whether the first
            // config fetch finished in time.
            autopilotLog();
        }

        // Reset first, so flags from an expired window are cleared before "app_create" is checked.
        resetDailyFunnel();
        logDailyFunnel("app_create");

        Logger.debugTagged("TimeTracker", "[Application] -> initialization done");
        if(isMainProcess()) {
            // Waits 2000 ms before fetching the remote config, and only in the main process.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseAndAutopilotFakeEventUtils.fetchFirebaseRemoteConfig(SolitaireApplication.this.getApplicationContext());
                }
            }, 2000);
        }

    }

    private void registerAutopilotBroadcastReceiver() {
        try {
            IntentFilter fetchFinishedFilter = new IntentFilter();
            fetchFinishedFilter.addAction("net.vallara.autopilot.CONFIG_FETCH_FINISHED");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("autopilot", "call js to clear cache");
                    // The flag is set before the call into JS.
                    autopilotAvailable = true;
                    NativeAPI.sharedInstance().callJS("require('AutopilotManager').clearCache()");
                    // The extra event is logged only when this fixed topic is among the updated
                    // topics.
                    if(Arrays.asList(intent.getStringArrayExtra("EXTRA_UPDATE_TOPICS")).contains("topic-78quzlpqk")) {
                        FirebaseAndAutopilotFakeEventUtils.logAutopilotFakeEvent();
                    }
                }
            };
            registerReceiver(broadcastReceiver, fetchFinishedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetDailyFunnel(){
        SharedPreferences sp = HSApplication.getContext().getSharedPreferences("activeUserFunnel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Clears the active-user funnel flags once 24 hours have passed, then restarts the window
        // from now; a launch within the window keeps its start.
        if(!isSameDay() || !sp.contains("logDate")){
            // An editor applies clear() before its puts, so the new logDate survives the clear.
            editor.clear();
            editor.putLong("logDate", new Date().getTime());
        }
        editor.apply();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices.
        SessionTracker.getInstance().removeListener(sessionChangedListener);
        super.onTerminate();
    }
}
