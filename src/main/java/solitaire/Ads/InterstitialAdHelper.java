/*
 * Loads, caches and shows full-screen interstitial ads per placement through one shared instance,
 * reports ad lifecycle events to the JS layer through NativeAPI, and keeps daily funnel counters
 * in the "userAds" preferences. playFullScreenAd counts a will-show and posts showFullScreenAd to
 * the main thread. That method shows the oldest cached ad for the placement and then asks for a
 * new load. getFullScreenAdCountAndLoadIfNeed reports the cache size and loads when it is empty.
 * loadFullScreenAd allows one pending request at a time; onAdReceived attaches listeners and
 * either caches the ad or shows it at once. onAdFinished clears the pending request. All of these
 * share the displaying flag and the load and close timestamps.
 */
package solitaire.Ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.tormerio.commons.config.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.interstitialad.InterstitialAdRequest;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.autopilot.AutopilotEvents;
import net.vallara.land.utils.Logger;

import solitaire.GALogUtil;
import solitaire.H5Game.FirebaseAnalytics;
import solitaire.NativeAPI;
import solitaire.SolitaireApplication;

import com.tormerio.app.analytics.AnalyticsFacade;

public class InterstitialAdHelper implements InterstitialAdRequest.AdListener {

    /**
     * Pending requests by placement. An entry is added in loadFullScreenAd and removed only in
     * onAdFinished; while any entry exists, every new load is skipped.
     */
    private Map<String, InterstitialAdRequest> interstitialLoader = new HashMap<>();
    /**
     * Received but unshown ads in arrival order per placement; showFullScreenAd takes index 0, so
     * the oldest ad is shown first.
     */
    private Map<String, List<AcbInterstitialAd>> cachedInterstitialAds;
    /**
     * Delayed-display flag recorded when a load starts, read by onAdReceived and removed in
     * onAdFinished.
     */
    private Map<String, Boolean> mAllowDelayedDisplayMap = new HashMap<>();

    /**
     * Set just before loadAds; onAdReceived measures how long the request took from this value.
     */
    private long lastStartLoadingTime;
    /**
     * Starts at 0, so before the first close the cooldown check in onAdReceived always passes.
     */
    private long lastClosingTime;

    /**
     * With 3, an ad shows on arrival only if it came within 3000 ms of the load start and at least
     * 15000 ms (3 * 5 * 1000) after the last close.
     */
    private int fullscreenAdTimeout = 3; //Maximum elapsed time(seconds) since loading start

    /**
     * True from the moment a show is made until the ad closes or fails to display; while it is
     * true, newly received ads go to the cache.
     */
    private boolean isFullScreenAdDisplaying = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of ads asked for per request; onAdReceived uses only the first ad it gets.
     */
    private int loadCount = 1;

    private static InterstitialAdHelper _instance;

    /**
     * Needs the application context, because the daily counters are checked here, once per
     * process.
     */
    private InterstitialAdHelper() {
        resetAdsLogDaily();
        cachedInterstitialAds = new HashMap<>();
    }

    /**
     * Lazy creation with a double check, locking on NativeAPI.class.
     */
    public static InterstitialAdHelper sharedInstance() {
        if (_instance == null) {
            synchronized (NativeAPI.class) {
                if (_instance == null) {
                    _instance = new InterstitialAdHelper();
                }
            }
        }

        return _instance;
    }

    /**
     * If placement has valid ad, then return
     * If not, if loading can be performed, then load right now and return
     * Else, return without load ad.
     * @return The current available ad count on this placement, either pre-cached or effected by current loading request
     */
    public int getFullScreenAdCountAndLoadIfNeed(final String placementName, String allowDelayedDisplay) {
        // Only the exact, case-sensitive text "true" enables delayed display; a null argument
        // throws NullPointerException.
        boolean delayedDisplayAllowed = allowDelayedDisplay.equals("true") ? true : false;
        List<AcbInterstitialAd> interstitialAdList = cachedInterstitialAds.get(placementName);

        if (interstitialAdList == null || interstitialAdList.isEmpty()) {
            // Returns 0 whenever the cache is empty, whatever the triggered load later yields;
            // that load is itself skipped if any request is pending.
            loadFullScreenAd(placementName, delayedDisplayAllowed);
            return 0;
        } else {
            return interstitialAdList.size();
        }
    }


    private void putAdInCache(String placementName, AcbInterstitialAd ad) {
        List<AcbInterstitialAd> adList = cachedInterstitialAds.get(placementName);

        // Creates the placement's list on first use.
        if (adList == null) {
            adList = new ArrayList<>();
            cachedInterstitialAds.put(placementName, adList);
        }
        adList.add(ad);
    }

    public void loadFullScreenAd(String placementName, boolean allowDelayedDisplay) {
        // The guard spans all placements: a pending request for one placement silently blocks
        // loads for every other.
        if (interstitialLoader.size() > 0) {
            return ;
        }

        // Logged only when a request is actually created, not when the guard returns.
        GALogUtil.logGameEvent("ad", "fullscreen_ad_requested", null, null);

        InterstitialAdRequest adLoader = InterstitialAdManager.createRequest(placementName);
        interstitialLoader.put(placementName, adLoader);
        mAllowDelayedDisplayMap.put(placementName, allowDelayedDisplay);

        // The timestamp is taken before loadAds, so an ad handed back within that call sees an
        // elapsed time near 0.
        lastStartLoadingTime = System.currentTimeMillis();
        // An ad already loaded for the placement is handed back within this call.
        adLoader.loadAds(loadCount, this);

        // The JS layer is notified only after loadAds returns, which can be after onAdReceived has
        // already run.
        callPlatformJS("onFullScreenRequest");
    }



    private boolean isSameDay() {
        SharedPreferences preference = SolitaireApplication.getContext().getSharedPreferences("userAds", Context.MODE_PRIVATE);
        // A missing logDate defaults to now, giving a difference of 0, so a first run counts as
        // the same day.
        long logDate = preference.getLong("logDate", new Date().getTime());
        // Any difference of 86400000 ms or more counts as a new day; this is elapsed time, not
        // calendar midnight.
        int dayDiff = (int) ((new Date().getTime() - logDate) / DateUtils.DAY_IN_MILLIS);
        return dayDiff == 0;
    }

    private void logUserAdsDidShow() {
        SharedPreferences preference = SolitaireApplication.getContext().getSharedPreferences("userAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        int fullScreenDidShowCount = preference.getInt("fullScreenDidShowCount", 0);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read sees the new count.
        editor.putInt("fullScreenDidShowCount", ++fullScreenDidShowCount);
        editor.apply();

        // The count is already incremented, so it is at least 1. Shows 1–8, 15 and 30 are logged;
        // for example, the 9th show logs nothing and the 15th logs "didShow15".
        if (fullScreenDidShowCount <= 8 || fullScreenDidShowCount == 15 || fullScreenDidShowCount == 30) {
            Map<String, String> pairs = new HashMap<>();
            pairs.put("Funnel_FullScreenAds", "didShow" + fullScreenDidShowCount);
            AnalyticsFacade.logEventWithParams("Funnel_Daily", pairs);
        }
    }
    private void logUserAdsWillShow() {
        SharedPreferences preference = SolitaireApplication.getContext().getSharedPreferences("userAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        int fullScreenWillShowCount = preference.getInt("fullScreenWillShowCount", 0);
        editor.putInt("fullScreenWillShowCount", ++fullScreenWillShowCount);
        editor.apply();

        if (fullScreenWillShowCount <= 8 || fullScreenWillShowCount == 15 || fullScreenWillShowCount == 30) {
            Map<String, String> pairs = new HashMap<>();
            pairs.put("Funnel_FullScreenAds", "willShow" + fullScreenWillShowCount);
            AnalyticsFacade.logEventWithParams("Funnel_Daily", pairs);
        }
    }
    private void resetAdsLogDaily() {
        SharedPreferences preference = SolitaireApplication.getContext().getSharedPreferences("userAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The 24-hour window starts at its reset and is kept by app starts within it.
        if (!isSameDay() || !preference.contains("logDate")) {
            editor.putInt("fullScreenWillShowCount", 0);
            editor.putInt("fullScreenDidShowCount", 0);
            editor.putInt("fullScreenClickCount", 0);
            editor.putLong("logDate", new Date().getTime());
        }
        editor.apply();
    }
    public void logUserClickAfterAds() {
        SharedPreferences preference = SolitaireApplication.getContext().getSharedPreferences("userAds", Context.MODE_PRIVATE);
        int fullScreenDidShowCount = preference.getInt("fullScreenDidShowCount", 0);
        // && binds tighter than ||, so this reads (1..8) or 15 or 30. The click is tagged with the
        // current show count without changing it, and a count of 0 logs nothing.
        if (fullScreenDidShowCount >= 1 && fullScreenDidShowCount <= 8 || fullScreenDidShowCount == 15 || fullScreenDidShowCount == 30) {
            Map<String, String> pairs = new HashMap<>();
            pairs.put("Funnel_FullScreenAds", "click" + fullScreenDidShowCount);
            AnalyticsFacade.logEventWithParams("Funnel_Daily", pairs);
        }
    }

    private void showFullScreenAd(String placementName, boolean allowDelayedDisplay) {
        Logger.debugTagged("[Interstitial]","show full screen Ads get Called: " + placementName);

        List<AcbInterstitialAd> interstitialAdList = cachedInterstitialAds.get(placementName);
        if (interstitialAdList != null && !interstitialAdList.isEmpty()) {
            AcbInterstitialAd cachedAd = interstitialAdList.get(0);
            if (cachedAd != null) {
                // The flag is set before show, so an ad arriving during display is cached rather
                // than shown over this one.
                isFullScreenAdDisplaying = true;
                cachedAd.show();
                // The ad leaves the cache only after show is called on it.
                interstitialAdList.remove(cachedAd);
            }
        }

        // A reload is requested whether or not an ad was shown, so the cache refills for the next
        // call.
        loadFullScreenAd(placementName, allowDelayedDisplay);
    }



    @Override
    public void onAdFinished(InterstitialAdRequest request, AdError2 error) {
        // Cleanup runs before the error check, so after success or failure the next load is no
        // longer blocked.
        mAllowDelayedDisplayMap.remove(request.getPlacementName());
        interstitialLoader.remove(request.getPlacementName());

        // A null error means success; the ads themselves arrive through onAdReceived.
        if (error == null) {
            Logger.debugTagged("[Interstitial]", "error message is null, ad successfully requested");
            return;
        }

        Map<String, String> errInfo = new HashMap<>();
        errInfo.put("errorMessage", error.getMessage());
        Logger.debugTagged("[Interstitial]", "onAdFinished:Fullscreen_Ad_Request_Failed");
        AnalyticsFacade.logEventWithParams("Fullscreen_Ad_Request_Failed", errInfo);
        GALogUtil.logGameEvent("ad", "fullscreen_ad_request_failed", error.getMessage(), null);
    }

    @Override
    public void onAdReceived(final InterstitialAdRequest request, List<AcbInterstitialAd> acbInterstitialAds) {
        if (acbInterstitialAds.isEmpty()) {
            return;
        } else {
            Logger.debug("full screen Ads load successfully");
        }


        final AcbInterstitialAd ad = acbInterstitialAds.get(0);
        final String type = request.getPlacementName();

        // The listener is attached before the ad is cached or shown, so events from either path
        // are reported.
        ad.setAdInteractionListener(new AcbInterstitialAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                Logger.debugTagged("[Interstitial]","onAdClicked.");
                callPlatformJS("onFullScreenAdClicked");
            }

            @Override
            public void onAdDisplayFailed(AdError2 error) {
                Logger.debugTagged("[Interstitial]","onAdDisplayFailed. Err: " + error.getMessage());
                // Clearing the flag lets the next received ad show at once instead of being
                // cached.
                isFullScreenAdDisplaying = false;
            }

            @Override
            public void onAdDisplayed() {
                Logger.debugTagged("[Interstitial]", "onAdDisplayed");
                logUserAdsDidShow();
                FirebaseAnalytics.logEvent(request.getPlacementName());
                isFullScreenAdDisplaying = true;

                HashMap<String, String> params = new HashMap<>();
                params.put("type", type);
                AutopilotEvents.logAdShow();
                GALogUtil.logGameEvent("ad", "Fullscreen_Ad_Did_Show", type, null);
                callPlatformJS("onFullScreenAdDisplayed");
            }

            @Override
            public void onAdClosed() {
                Logger.debugTagged("[Interstitial]","onAdClosed.");

                isFullScreenAdDisplaying = false;
                // Starts the 15-second cooldown that onAdReceived checks before showing an ad on
                // arrival.
                lastClosingTime = System.currentTimeMillis();

                callJSOnFullScreenAdClosed();

                // The ad is released after its close has been handled.
                ad.release();
            }
        });

        // An ad received while another is on screen is cached for later.
        if (isFullScreenAdDisplaying) {
            putAdInCache(type, ad);
            AnalyticsFacade.logEvent("fullscreen_ad_display_failed_duplicated");
            return;
        }

        //Delayed Display Not Allowed, Keep Ad In Cache
        if (!mAllowDelayedDisplayMap.get(type)) {
            putAdInCache(type, ad);
        } else {
            //Ad Should Display In A few Seconds
            long currentLoadingTime = System.currentTimeMillis();

            // Example: load starts at t=0 and the last close was at t=-20000. An ad arriving at
            // 2500 ms passes both checks (2500 ≤ 3000 and 22500 ≥ 15000) and is shown. At 3500 ms
            // it is cached and the overtime event is logged. The display flag is set here only
            // later, in onAdDisplayed.
            if ((currentLoadingTime - lastStartLoadingTime) <= (fullscreenAdTimeout * 1000) && (currentLoadingTime - lastClosingTime) >= (fullscreenAdTimeout * 5 * 1000)) {
                ad.show();
            } else {
                //Cache If Overdue Loading, in case of waste
                putAdInCache(type, ad);
                AnalyticsFacade.logEvent("fullscreen_ad_display_failed_overtime");
            }
        }
    }

    private void callJSOnFullScreenAdClosed() {
        // The close event reaches JS 100 ms later, on the main looper.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callPlatformJS("onFullScreenAdClosed");
            }
        }, 100);
    }


    private void callPlatformJS(String event){
       // Events carry no payload; both extra arguments are empty.
       NativeAPI.sharedInstance().callPlatformJS(event, "", "");
    }

    public void playFullScreenAd(final String placementName, final boolean allowDelayedDisplay) {
        Logger.debugTagged("[Interstitial]", "on playFullScreenAd.");
        // Returns before counting when the placement equals the configured session-start name
        // (default "Splash") and splashAdEnabled is false (default true).
        if (Config.getString("Splash", new String[] { "Application", "sessionStartPlacementName" }).equals(placementName)
                &&  !Config.getBoolean(true, new String[] { "Application", "splashAdEnabled" })) {
            Logger.debug("splash ad is disabled for current user");
            return;
        }

        // Counted on the caller's thread before the show is posted, so it is counted even when no
        // ad is cached.
        logUserAdsWillShow();
        // showFullScreenAd and its ad.show() call run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showFullScreenAd(placementName, allowDelayedDisplay);
            }
        });
    }

}
