package solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.core.CrashlyticsCore;
import com.fingerstudios.solitaire.classic.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talsaria.analytics.EventLogger;
import com.tormerio.app.analytics.appsflyer.AppsFlyerPublisher;
import com.tormerio.commons.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.gdpr.ConsentListener;
import net.vallara.uniform.gdpr.ConsentStyle;
import net.vallara.uniform.gdpr.GdprFacade;
import net.vallara.uniform.support.AppBasicInfo;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import solitaire.Ads.InterstitialAdHelper;
import solitaire.H5Game.H5GameListActivity;

/**
 * The native side of the game: what the bridge (CCNativeAPIProxy) asks for, and the way back into
 * the game's JS. It exists from the application's start on; the game screen joins it when it opens.
 */
public class NativeAPI {
    private static NativeAPI instance;

    /**
     * callJS posts through this handler, so it can be called from any thread while the script
     * still runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppActivity activity;
    private GameNotificationManager notificationManager;
    private FirebaseAnalytics firebaseAnalytics;
    private final Map<String, NativeAd2> nativeAds = new HashMap<>();
    private final Map<String, AcbNativeAdContainerView> nativeAdViews = new HashMap<>();

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized NativeAPI sharedInstance() {
        if (instance == null) {
            instance = new NativeAPI();
        }
        return instance;
    }

    /**
     * The card fronts the game shows are its own; no other art is offered, so the path is empty.
     */
    public static String getCardFrontPath() {
        return "";
    }

    /**
     * The game screen hands itself in when it opens (or is reopened by a notification) and null
     * when it goes.
     */
    void setActivity(AppActivity activity, GameNotificationManager notificationManager) {
        this.activity = activity;
        this.notificationManager = notificationManager;
    }

    AppActivity getActivity() {
        return activity;
    }

    /**
     * Runs the action on the game screen's thread; without a game screen there is nothing to do.
     */
    void onGameScreen(final Consumer<AppActivity> action) {
        // The screen is read once, so the posted action uses the screen seen at call time even if
        // setActivity runs before it does.
        final AppActivity screen = activity;
        if (screen != null) {
            screen.runOnUiThread(() -> action.accept(screen));
        }
    }

    public Context getContext() {
        // Without a game screen the application context is used, and startActivity then adds
        // FLAG_ACTIVITY_NEW_TASK.
        return activity != null ? activity : HSApplication.getContext();
    }

    //======================================== JS =======================================//

    /**
     * Runs the script in the game's JS engine on the main thread; without a game screen no engine
     * runs, and the script is dropped.
     */
    public void callJS(String js) {
        mainHandler.post(() -> {
            // The screen is checked when the post runs, not when it is queued.
            if (activity == null) {
                Logger.debugTagged("[NativeAPI]", "no JS engine, dropped: " + js);
                return;
            }
            Cocos2dxJavascriptJavaBridge.evalString(js);
        });
    }

    public void callPlatformJS(String event, String arg1, String arg2) {
        // JSONObject.quote escapes each argument into a JS string literal, so quotes in it cannot
        // end the script. For example, ("onRewardedVideoLoaded", "Reward0", "") gives
        // require('NativeAPI').onPlatformEvent("onRewardedVideoLoaded", "Reward0", "").
        callJS("require('NativeAPI').onPlatformEvent(" + JSONObject.quote(event) + ", "
                + JSONObject.quote(arg1) + ", " + JSONObject.quote(arg2) + ")");
    }

    public void sessionEndJS() {
        callJS("require('NativeAPI').onSessionEnd()");
    }

    /**
     * The game's scripts have loaded; nothing is handed back to them.
     */
    public String onJSInitied() {
        Logger.debugTagged("TimeTracker", "[NativeAPI] -> JS inited");
        return "";
    }

    public void reportJSError(String error) {
        Logger.error("JS error: " + error);
        // Crashlytics records the error as a non-fatal exception carrying the same message.
        CrashlyticsCore.getInstance().logException(new Exception("JS error: " + error));
    }

    //======================================== screen =======================================//

    public String locale() {
        // Locale.toString gives forms such as "en_US".
        return Locale.getDefault().toString();
    }

    public void showQuitApplicationWarning() {
        onGameScreen(screen -> new AlertDialog.Builder(screen)
                .setMessage(R.string.quit_warning)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> quitApplication())
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    public void quitApplication() {
        // Without a game screen nothing is finished.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens a mail to the address the config names, subject the app's name; false when no mail
     * app takes it.
     */
    public boolean sendEmail() {
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ConfigStore.optString("", "Application", "FeedbackEmail")));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // ACTION_SENDTO with a mailto: URI is matched only by mail apps, and startActivity reports
        // false when none is installed.
        return startActivity(context, intent);
    }

    public void gotoMarket() {
        Context context = getContext();
        // The Play Store app is tried first; the web page is used only when nothing handles
        // market: links.
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())))) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public void showRateAlert() {
        onGameScreen(screen -> new AlertDialog.Builder(screen)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_button, (dialog, which) -> gotoMarket())
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    public void shareAppLinkViaFacebook() {
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A copy of the intent is aimed at the Facebook app; when that app is absent, the chooser
        // offers the untargeted original.
        if (!startActivity(context, new Intent(intent).setPackage("com.facebook.katana"))) {
            startActivity(context, Intent.createChooser(intent, context.getString(R.string.app_name)));
        }
    }

    private static boolean startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public void setAutorotateEnabled(boolean enabled) {
        // SENSOR follows the device's rotation; LOCKED keeps the current orientation.
        onGameScreen(screen -> screen.setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LOCKED));
    }

    /**
     * The height the display cutout takes from the top of the game screen, 0 without one.
     */
    public int getNotchHeight() {
        // Display cutouts exist from API 28 (P) on.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // getRootWindowInsets is null until the view is attached.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // The safe inset is in pixels.
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    public void dismissSplashView() {
        onGameScreen(screen -> screen.dismissSplashView());
    }

    public void showGDPRAlertView() {
        onGameScreen(screen -> GdprFacade.show(screen, ConsentStyle.AGREE_STYLE, ConfigStore.optString("", "Application", "PrivacyPolicyURL"), new ConsentListener() {
            @Override
            public void onAccept() {
                // The user's choice goes to GDPRManager, both on accept and on decline.
                GDPRManager.gdprSwitch(true);
            }

            @Override
            public void onDecline() {
                GDPRManager.gdprSwitch(false);
            }
        }));
    }

    public void startH5Game() {
        startActivity(getContext(), new Intent(getContext(), H5GameListActivity.class));
    }

    //======================================== ads =======================================//

    public void playFullScreenAd(String placement, boolean allowDelayedDisplay) {
        InterstitialAdHelper.sharedInstance().playFullScreenAd(placement, allowDelayedDisplay);
    }

    /**
     * True when an ad for the placement is at hand; otherwise one is taken from the loaded ones
     * or a load starts, and the game asks again later.
     */
    public synchronized boolean loadNativeAdForPlacementIfNeeded(String placement) {
        // An ad already held counts as ready without loading another.
        if (nativeAds.containsKey(placement)) {
            return true;
        }
        AdLoader loader = NativeAdManager.getInstance().getAd(getContext(), placement);
        if (loader != null) {
            // At most one ad is taken, and only a NativeAd2 is kept.
            List<AcbAd> ads = loader.fetchAds(1, true, placement);
            if (!ads.isEmpty() && ads.get(0) instanceof NativeAd2) {
                nativeAds.put(placement, (NativeAd2) ads.get(0));
                return true;
            }
        }
        NativeAdManager.showNativeAd(1, placement);
        return false;
    }

    /**
     * Lays the placement's ad over the game at the rectangle given as JSON
     * {"x","y","width","height"} in pixels of the game screen.
     */
    public void setNativeAdPlacementFrame(String placement, String jsonRect) {
        // The view is sized directly and placed by margins from the top-left. For example,
        // {"x":20,"y":100,"width":300,"height":250} gives a 300×250 px box 20 px from the left and
        // 100 px from the top.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP);
        try {
            JSONObject rect = new JSONObject(jsonRect);
            params.leftMargin = rect.getInt("x");
            params.topMargin = rect.getInt("y");
            params.width = rect.getInt("width");
            params.height = rect.getInt("height");
        } catch (JSONException e) {
            Logger.error("bad native ad frame " + jsonRect);
            // With a malformed rectangle the view keeps its last frame.
            return;
        }
        onGameScreen(screen -> {
            AcbNativeAdContainerView view = nativeAdView(screen, placement);
            // There is no view while no ad is held for the placement.
            if (view != null) {
                view.setLayoutParams(params);
            }
        });
    }

    public void setNativeAdPlacementVisible(String placement, boolean visible) {
        onGameScreen(screen -> {
            AcbNativeAdContainerView view = nativeAdView(screen, placement);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The placement's ad view on the game screen, made and filled on first use; null while no ad
     * is at hand.
     */
    private synchronized AcbNativeAdContainerView nativeAdView(AppActivity activity, String placement) {
        AcbNativeAdContainerView view = nativeAdViews.get(placement);
        NativeAd2 ad = nativeAds.get(placement);
        // A view built for an earlier screen is rebuilt on the current one, since its context is
        // the old activity.
        if ((view == null || view.getContext() != activity) && ad != null) {
            view = new AcbNativeAdContainerView(activity);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(0xfff5f5f5);
            TextView title = new TextView(activity);
            TextView body = new TextView(activity);
            TextView action = new TextView(activity);
            content.addView(title);
            content.addView(body);
            content.addView(action);
            view.setAdTitleView(title);
            view.setAdBodyView(body);
            view.setAdActionView(action);
            view.setContent(content);
            view.fillAd(ad);
            // The view is added at 0×0, so it takes up no space until setNativeAdPlacementFrame
            // sizes it.
            activity.getGameLayout().addView(view, new FrameLayout.LayoutParams(0, 0));
            nativeAdViews.put(placement, view);
        }
        return view;
    }

    public boolean isPlayBannerAdEnabled() {
        // Both feature switches default to true when the config lacks them.
        return ConfigStore.getBoolean(true, "Application", "FeatureSwitch", "BannerAdEnable");
    }

    public boolean isPlayFullScreenAdEnabled() {
        return ConfigStore.getBoolean(true, "Application", "FeatureSwitch", "FullScreenAdEnable");
    }

    //======================================== data =======================================//

    public ArrayList<Map<String, String>> getGameDeal(int from, int to, int limit) {
        return GameDeal.getGameDeal(from, to, limit, getContext());
    }

    public String getDeviceId() {
        return AppBasicInfo.getInstallationId();
    }

    public String getUserMediaSource() {
        return EventLogger.getInstallMode();
    }

    /**
     * The user as the game's audience rules see it: the days played and the install source.
     */
    public String getAudienceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("work_day", Utils.getWorkDay());
            info.put("media_source", getUserMediaSource());
            info.put("new_user", SolitaireApplication.isNewUser());
        } catch (JSONException e) {
            // A failed put is only logged; the fields set so far are still returned.
            Logger.error(e.toString());
        }
        return info.toString();
    }

    public boolean isAutopilotAvailable() {
        return SolitaireApplication.isAutopilotAvailable();
    }

    public boolean isFacebookUser() {
        return AppsFlyerPublisher.loadInstallInfo(getContext()).isFacebook();
    }

    /**
     * A new user on the calendar day of the install.
     */
    public boolean isNewUserFirstDay() {
        return SolitaireApplication.isNewUser() && Utils.day(AppBasicInfo.getInstallTime()).equals(Utils.day(System.currentTimeMillis()));
    }

    /**
     * The locker feature is off in this game.
     */
    public boolean isLaunchedFromLocker() {
        return false;
    }

    //======================================== notifications =======================================//

    /**
     * Schedules the reminders afresh, and the daily challenge pushes too when enabled; the ids
     * are kept so that the next call can cancel them.
     */
    public void enableDailyChallengeNotification(boolean enabled) {
        // Until a game screen has handed in its manager, the call does nothing.
        if (notificationManager == null) {
            return;
        }
        // Everything is cancelled first, so calling again never schedules twice; when disabled,
        // only the reminders come back.
        notificationManager.cancelAllNotifications();
        if (enabled) {
            notificationManager.registerDailyChallenageNotifications();
        }
        notificationManager.registerReminderNotifications();
        // The ids are saved after registering, so the next cancelAllNotifications sees this
        // round's ids.
        notificationManager.saveRegisteredNotifications();
    }

    public boolean isAppLaunchByDailyChallengePush() {
        // False while no game screen has registered.
        return notificationManager != null && notificationManager.isAppLaunchByDailyChallengePush();
    }

    //======================================== analytics =======================================//

    /**
     * Firebase reporting starts here, once the user consented (GDPRManager).
     */
    public void initFireBaseAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(HSApplication.getContext());
    }

    /**
     * The info, when given, is a JSON object whose values become the event's parameters as text.
     */
    public void logFirebaseEvent(String name, String info) {
        // Events sent before initFireBaseAnalytics are dropped.
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        if (info != null && info.length() > 0) {
            try {
                JSONObject json = new JSONObject(info);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value becomes text through toString. For example,
                    // {"level":3,"won":true} gives level "3" and won "true", and a nested object
                    // becomes its JSON text.
                    params.putString(key, json.get(key).toString());
                }
            } catch (JSONException e) {
                // Malformed info still logs the event, with no parameters.
                Logger.error(e.toString());
            }
        }
        firebaseAnalytics.logEvent(name, params);
    }
}
