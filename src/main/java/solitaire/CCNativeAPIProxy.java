/*
 * Exposes a flat set of static methods that take and return strings, booleans and numbers, and
 * forwards each call to the NativeAPI singleton, the ad helpers, GDPRManager, the config store or
 * the analytics facades. Structured results such as game deals and config lists and maps are
 * serialized to JSON with Gson. JSON-object parameters for event logging are unpacked into maps
 * before they are passed on. Boolean-like arguments arrive as strings and are compared against the
 * literals "1" or "true". The class holds no fields, so every call stands alone, and @Keep stops
 * code shrinking from removing or renaming members that are looked up by name.
 */
package solitaire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talsaria.analytics.EventLogger;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.commons.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.autopilot.Autopilot;
import net.vallara.land.session.SessionTracker;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.support.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import solitaire.Ads.InterstitialAdHelper;

@Keep
public class CCNativeAPIProxy {

    public static float getTotalUsageSeconds() {
        return SessionTracker.getInstance().getTotalUsageSeconds();
    }

    public static int getAudienceWorkDay() {
        return Utils.getWorkDay();
    }

    public static String getUserMediaSource() {
        return NativeAPI.sharedInstance().getUserMediaSource();
    }

    public static String locale() {
        return Locale.getDefault().toString();
    }

    public static void showQuitApplicationWarning() {
        NativeAPI.sharedInstance().showQuitApplicationWarning();
    }

    public static void quitApplication() {
        NativeAPI.sharedInstance().quitApplication();
    }

    public static boolean sendEmail() {
        return NativeAPI.sharedInstance().sendEmail();
    }

    public static void gotoMarket() {
        NativeAPI.sharedInstance().gotoMarket();
    }

    public static void reportJSError(String error) {
        NativeAPI.sharedInstance().reportJSError(error);
    }

    public static void setAutorotateEnabled(boolean enabled) {
        NativeAPI.sharedInstance().setAutorotateEnabled(enabled);
    }

    public static void showRateAlert() {
        NativeAPI.sharedInstance().showRateAlert();
    }
    public static void startH5Game() {
        NativeAPI.sharedInstance().startH5Game();
    }


    /**
     * Rejects an inverted range or a zero upper bound by returning an empty string instead of
     * JSON, so callers must treat "" as failure. For example, gameFrom 5 and gameTo 3 returns "",
     * and so does gameFrom 0 with gameTo 0, because gameTo is zero. Otherwise the list of string
     * maps from NativeAPI is serialized as a JSON array of objects and logged at debug level
     * before being returned.
     */
    public static String getGameDeal(int gameFrom, int gameTo, int resultLimit) {
        if (gameFrom > gameTo || gameTo == 0) {
            Logger.debugTagged("[CCNativeAPIProxy]", "Game Deal fetch failed");
            return "";
        }
        ArrayList<Map<String, String>> gameDealList = NativeAPI.sharedInstance().getGameDeal(gameFrom, gameTo, resultLimit);
        String jsonList = (new Gson()).toJson(gameDealList);
        Logger.debug(jsonList);

        return jsonList;
    }


    public static void dismissSplashView() {
        NativeAPI.sharedInstance().dismissSplashView();
    }

    public static String getDeviceId() {
        return NativeAPI.sharedInstance().getDeviceId();
    }

    public static String getCardFrontPath() {
        return NativeAPI.getCardFrontPath();
    }

    public static void showRewardedVideo() {
        RewardedVideo.sharedInstance().showRewardedVideo();
    }

    public static void loadRewardVideo(String placement) {
        RewardedVideo.sharedInstance().loadRewardedVideoAd();
    }

    public static void playBannerAd() {
    }

    /**
     * Bypass is enabled only by the exact lowercase string "true"; "True", "1" or any other value
     * passes false.
     */
    public static void playFullScreenAd(String placement, String canBypass) {
        NativeAPI.sharedInstance().playFullScreenAd(placement, canBypass.equals("true"));
    }

    public static void showGDPRAlertView() {
        NativeAPI.sharedInstance().showGDPRAlertView();
    }

    public static boolean isGDPRGranted(){
        return GDPRManager.isGDPRGranted();
    }

    public static boolean isGDPRUser(){
        return GDPRManager.isGDPRUser();
    }

    public static void gdprSwitch(boolean state) {
        GDPRManager.gdprSwitch(state);
    }

    public static String onJSInited() {
        return NativeAPI.sharedInstance().onJSInitied();
    }

    public static boolean loadNativeAdForPlacementIfNeeded(String placement) {
        return NativeAPI.sharedInstance().loadNativeAdForPlacementIfNeeded(placement);
    }

    /**
     * The rectangle argument is passed through to NativeAPI as the raw JSON string, without being
     * parsed here.
     */
    public static void setNativeAdPlacementFrameWithAnimated(String placement, String jsonRectange, String animated) {
        NativeAPI.sharedInstance().setNativeAdPlacementFrame(placement, jsonRectange);
    }

    /**
     * Visibility is true only for the exact string "1". Calling equals on the literal lets a null
     * argument yield false instead of throwing.
     */
    public static void setNativeAdPlacementVisible(String placement, String visibility) {
        NativeAPI.sharedInstance().setNativeAdPlacementVisible(placement, "1".equals(visibility));
    }

    public static void setBannerADVisibilityWithAnimated(String visible, String animated) {

    }

    public static void showExpressAd(String placementId){
        BannerAd.sharedInstance().showBannerAd();
    }

    public static void hideExpressAd(String placementId){
        BannerAd.sharedInstance().hideBannerAd();
    }

    /**
     * Uses the same "1"-only rule as placement visibility, so "true" or "0" disables the
     * notification.
     */
    public static void enableDailyChallengeNotification(String enable) {
        NativeAPI.sharedInstance().enableDailyChallengeNotification("1".equals(enable));
    }

    public static int getAppVersionCode() {
        return VersionInfo.getVersionCode(HSApplication.getContext());
    }

    /**
     * The locker queries below return a fixed false and the locker setters do nothing, so script
     * code sees the feature as unavailable. isLaunchedFromLocker is the exception and still asks
     * NativeAPI.
     */
    public static boolean isLockerFeatureEnabled() {
        return false;
    }

    public static void setLockerEnabled(String enable) {
    }

    public static boolean isLockerEnabled() {
        return false;
    }

    public static void activateLockscreen() {
    }

    public static void startLockerActivateActivity() {
    }

    public static void saveLockerCardsInfo(String jsonCardInfo) {
    }

    public static boolean isLaunchedFromLocker() {
        return NativeAPI.sharedInstance().isLaunchedFromLocker();
    }

    public static String getSystemApiLevel() {
        // Returns SDK_INT as a decimal string; for example, API level 28 becomes "28".
        return "" + Build.VERSION.SDK_INT;
    }

    public static int getNotchHeight() {
        return NativeAPI.sharedInstance().getNotchHeight();
    }

    /**
     * Copies each top-level key of the JSON object into the map and keeps the parsed value types,
     * such as Integer, Boolean, String or a nested JSONObject. A null or empty params string still
     * sends the event, with an empty map. Malformed JSON makes the JSONObject constructor throw,
     * which is logged and also leaves the map empty.
     */
    public static void logEventToAppsFlyer(String eventName, String params) {
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }
        AnalyticsFacade.logAppsFlyerEvent(eventName, map);
    }

    /**
     * Unpacks the JSON the same way, but each value is turned into a string. For example,
     * {"level":3,"won":true} becomes level -> "3" and won -> "true", and a nested object becomes
     * its JSON text.
     */
    public static void logEventWithJSON(String eventName, String params) {
        Map<String, String> eventMap = new HashMap<>();
        if (params != null && params.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    if (value != null) {
                        eventMap.put(key, value.toString());
                    }
                }
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }
        AnalyticsFacade.logEventWithParams(eventName, eventMap);
    }

    /**
     * Parses on the calling thread, then posts the logging call to the main looper, so the event
     * is recorded asynchronously after the current main-thread work. Parameters and the map are
     * final so the anonymous Runnable can capture them. Parse errors are logged only at debug
     * level, and the event is still sent with whatever the map holds.
     */
    public static void logCGEvent(final String eventName, final String params) {
        final Map<String, Object> eventMap = new HashMap<>();
        if (params != null && params.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    if (value != null) {
                        eventMap.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Logger.debug(e.getMessage());
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventLogger.logEvent(eventName, eventMap);
            }
        });
    }

    /**
     * An empty or non-numeric value is passed on as null rather than zero. For example, "42"
     * becomes 42L, while "4.2" logs an error and sends null.
     */
    public static void logGAEvent(String category, String action, String label, String value) {
        Long longValue = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                longValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Logger.error("Error parsing GA parameter " + value);
            }
        }
        GALogUtil.logGameEvent(category, action, label, longValue);
    }

    public static void logFirebaseEvent(String eventName, String eventInfo) {
        NativeAPI.sharedInstance().logFirebaseEvent(eventName, eventInfo);
    }

    /**
     * Ends a timed event with this name through the analytics facade rather than logging a
     * separate one.
     */
    public static void logFBEvent(String eventName) {
        AnalyticsFacade.endTimedEvent(eventName);
    }

    public static String getAudienceInfo() {
        return NativeAPI.sharedInstance().getAudienceInfo();
    }

    public static boolean isAutopilotAvailable() {
        return NativeAPI.sharedInstance().isAutopilotAvailable();
    }

    /**
     * Dot-separated paths are split into segments, escaping the dot because split takes a regex,
     * so "ads.interval" becomes ["ads", "interval"]. A missing value yields "0" because 0 is the
     * default passed in.
     */
    public static String getConfigInt(String path) {
        return "" + ConfigStore.getInt(0, path.split("\\."));
    }

    /**
     * A missing key defaults to false, and the result is always one of the literal strings "true"
     * or "false".
     */
    public static String getConfigBoolean(String path) {
        return ConfigStore.getBoolean(false, path.split("\\.")) ? "true" : "false";
    }

    public static String getConfigString(String path) {
        return ConfigStore.getString(path.split("\\."));
    }

    /**
     * Lists and maps are returned as JSON text. A null result from the store is rendered by Gson
     * as the string "null".
     */
    public static String getConfigList(String path) {
        List<Object> list = ConfigStore.getList(path.split("\\."));
        String ret = (new Gson()).toJson(list);
        Logger.debug("getConfigList(" + path + ") " + ret);
        return ret;
    }

    public static String getConfigMap(String path) {
        Map<String, Object> map = ConfigStore.getMap(path.split("\\."));
        String ret = (new Gson()).toJson(map);
        Logger.debug(ret);

        return ret;
    }

    public static boolean isNewUser() {
        // Treats the user as new when the version code recorded at first launch equals the running
        // version code. Someone who installed version 120 and still runs 120 counts as new; after
        // an upgrade to 121 this returns false.
        return HSApplication.getFirstLaunchInfo().appVersionCode == VersionInfo.getVersionCode(HSApplication.getContext());
    }

    public static boolean isFacebookUser() {
        return NativeAPI.sharedInstance().isFacebookUser();
    }

    /**
     * Clears the flag that both isNewDayFirstLogin and isNewDayFirstLoginTestOff read.
     */
    public static void resetNewDayFirstLogin() {
        Utils.setNewDayFirstLogin(false);
    }

    public static void shareAppLinkViaFacebook() {
        NativeAPI.sharedInstance().shareAppLinkViaFacebook();
    }

    public static boolean isAppLaunchByDailyChallengePush(){
        return NativeAPI.sharedInstance().isAppLaunchByDailyChallengePush();
    }

    public static boolean isNewDayFirstLogin(){
        // Requires both the stored new-day flag and a finished remote config fetch.
        // isNewDayFirstLoginTestOff reads the flag alone.
        return Utils.isNewDayFirstLogin() && Autopilot.isConfigFetchFinished();
    }

    public static void logUserClickAfterAds() {
        InterstitialAdHelper.sharedInstance().logUserClickAfterAds();
    }

    public static boolean isNewUserFirstDay() {
        return NativeAPI.sharedInstance().isNewUserFirstDay();
    }

    public static boolean isNewDayFirstLoginTestOff() {
        return Utils.isNewDayFirstLogin();
    }

    public static boolean isPlayBannerAdEnabled(){
        return NativeAPI.sharedInstance().isPlayBannerAdEnabled();
    }

    public static boolean isPlayFullScreenAdEnabled() {
        return NativeAPI.sharedInstance().isPlayFullScreenAdEnabled();
    }
    
    /**
     * Maps the active network type to "wifi" or "wwan". A missing context, a missing
     * ConnectivityManager, no active network, or any other type such as ethernet all yield an
     * empty string.
     */
    public static String networkStatus() {
        Context context = NativeAPI.sharedInstance().getContext();
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return "";
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return "";
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "wwan";
        }
        return "";
    }

}
