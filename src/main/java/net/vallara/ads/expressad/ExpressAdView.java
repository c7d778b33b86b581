/*
 * Shows one banner or native ad at a time for a placement inside a RelativeLayout, loading ads on
 * demand and swapping them in with a configurable transition. Requests come from the app through
 * prepareAd, from a refresh timer, from visibility changes and from pool preemption callbacks.
 * They pass through switchAd and showAd, or through the preemption runnable, and shouldSwitch
 * gates each one on destroyed state, autoSwitchFlags, visibility and how long the current ad has
 * been shown. The shared state is pendingAd (ready but not displayed), shownAd (displayed) and
 * loader (set while a load runs), and the switching flag keeps showAd from overlapping itself.
 * Each early exit of showAd calls finishShowing, which restarts preloading and the refresh timer;
 * the success path calls it from the transition's completion runnable.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.AdStore;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AdLoader.AdPoolListener;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.ContainerView.ViewFactory;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.expressad.nativead.NativeAdView;
import net.vallara.ads.expressad.remoteui.ThemeManager;
import net.vallara.ads.expressad.switchstyle.SwitchStyle;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class ExpressAdView extends RelativeLayout implements AdPoolListener, ExpressVisibilityChecker.VisibilityListener {

    /**
     * Reports on-screen changes through onVisibilityChanged; setAutoSwitchAd starts it while any
     * flag bit is set and stops it at zero.
     */
    private ExpressVisibilityChecker visibility;

    /**
     * Priorities order the reasons: a later call raises the stored reason only if its own is
     * strictly higher, and shouldSwitch lets InitiativeSwitch bypass the visibility check.
     */
    private enum  SwitchReason {
        None(0),
        AutoSwitch(1),
        VisibilityChange(2),
        InitiativeSwitch(3);

        private int priority;

        SwitchReason(int priority) {
            this.priority = priority;
        }

        boolean isHigherThan(SwitchReason reason) {
            return priority > reason.priority;
        }
    }

    /**
     * Set while a preemption attempt is waiting in showPreemption, which refuses to schedule a
     * second one; cancelPreempt cancels and clears it.
     */
    private CountdownTimer preemptTimer = null;

    /**
     * App outranks Auto, and releaseLoader(false) keeps a running load alive while the mode is
     * App, so an app-requested prepareAd is not dropped by visibility loss or a flag change.
     */
    private enum ShowMode {
        None(0),
        Auto(1),
        App(2);

        private int priority;

        ShowMode(int priority) {
            this.priority = priority;
        }

        boolean isHigherThan(ShowMode mode) {
            return priority > mode.priority;
        }
    }

    /**
     * Pairs a displayed ad with its container view and its display timing; shownAtMs of -1 means
     * the ad has not been marked as shown yet.
     */
    private class ShownAd {
        private BaseBannerAd ad;
        private View view;
        private long shownAtMs;
        private boolean clicked = false;

        private ShownAd(BaseBannerAd ad, View view) {
            this.ad = ad;
            this.view = view;
            this.shownAtMs = -1;
        }

        /**
         * Only the first call records the time, so repeated calls do not restart the display
         * period.
         */
        private void markShown() {
            if (shownAtMs == -1) {
                shownAtMs = System.currentTimeMillis();
            }
        }

        private void markClicked() {
            clicked = true;
        }

        /**
         * A click counts as shown long enough; otherwise the elapsed time must reach the refresh
         * interval. With a 30000 ms interval and the ad shown 10000 ms ago this returns false;
         * with a null config the interval is 0, so any marked ad qualifies.
         */
        private boolean isShownLongEnough() {
            if (shownAtMs == -1) {
                return false;
            }
            return clicked || System.currentTimeMillis() - shownAtMs >= getRefreshIntervalInMs();
        }

        /**
         * With a 30000 ms interval and the ad shown 12000 ms ago this returns 18000; an unmarked
         * ad reports the whole interval.
         */
        private int getRemainingMs() {
            if (shownAtMs == -1) {
                return getRefreshIntervalInMs();
            } else {
                return (int) (getRefreshIntervalInMs() - (System.currentTimeMillis() - shownAtMs));
            }
        }
    }

    /**
     * Non-null only while a load started by switchAd is running; onError clears it, and
     * showPreemption skips while it is set.
     */
    private ExpressAdLoader loader;
    private String uiAssetsPath;
    /**
     * Last error from a load, passed to the prepare listener when the load produced no ad.
     */
    private AdError2 loadError;

    /**
     * Ad that is ready but not displayed; showAd consumes it, and the preemption runnable may
     * replace it.
     */
    private BaseBannerAd pendingAd;
    private ShownAd shownAd;

    private boolean destroyed;
    /**
     * Becomes true once an ad has been displayed, after which setDefaultView no longer adds its
     * view to the layout.
     */
    private boolean adShown;
    /**
     * Guards showAd against overlapping runs until finishShowing clears it.
     */
    private boolean switching;
    private int autoSwitchFlags;
    private CountdownTimer refreshTimer;
    private View defaultView;

    /**
     * Keyed by lower-cased vendor name or "default"; only setCustomLayout writes here, and only
     * under "default".
     */
    private Map<String, ViewFactory> layouts;
    private ExpressAdViewListener listener;
    private int gravity;
    private SwitchReason switchReason;
    private ShowMode showMode;
    /**
     * One-shot listener: the completion runnable in switchAd reports to it once and then clears
     * it.
     */
    private PrepareListener prepareListener;

    private ExpressAdConfig config;
    private final String placementId;

    /**
     * Re-reads the placement config on the main handler whenever the remote config changes.
     */
    private ConfigChangeListener configListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged() {
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadAdConfig(placementId);
                }
            });
        }
    };

    public interface ExpressAdViewListener {
        void onAdClicked(ExpressAdView expressView);
        void onAdShown(ExpressAdView expressView);
    }

    public interface PrepareListener {
        void onAdReady(ExpressAdView expressView, float cpm);
        void onPrepareAdFailed(ExpressAdView expressView, AdError2 err);
    }

    public ExpressAdView(Context context, String placementId) {
        // The view is built on the application context, so getContext() returns it for every ad
        // view and toast created here.
        super(context.getApplicationContext());
        ExpressAdManager.getInstance().init(AcbContext.getApplication());
        layouts = new HashMap<>();
        gravity = Gravity.CENTER;
        switchReason = SwitchReason.None;
        showMode = ShowMode.None;
        switching = false;
        autoSwitchFlags = 0;
        prepareListener = null;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        this.placementId = placementId;

        // autoSwitchFlags starts at 0, so nothing switches automatically until setAutoSwitchAd is
        // called.
        loadAdConfig(placementId);

        autoSwitchFlags = 0;
        visibility = new ExpressVisibilityChecker(this, this);

        RemoteConfig.addListener(configListener);

        AcbLog.debug("AcbExpressAdView", "new AcbExpressAdView");
    }

    /**
     * Rebuilds config from the remote map, refreshes the theme, and registers or unregisters this
     * view as a pool listener on the placement's loader depending on the preemption setting;
     * turning preemption off also cancels any waiting preemption.
     */
    private void loadAdConfig(String placementId) {
        config = ExpressAdConfig.create("expressad", placementId, RemoteConfig.getMap("expressAds", placementId));
        downloadRemoteTheme();


        AdLoader loader = ExpressAdManager.getInstance().getAdByPlacement(getContext(), placementId);
        if (isPreemptEnabled()) {
            if (loader != null) {
                loader.addPoolListener(this);
            }
        } else {
            if (loader != null) {
                loader.removePoolListener(this);
            }
            cancelPreempt();
        }
    }

    /**
     * 在需要展示的时候调用，尝试展示广告
     */
    private void switchAd(ShowMode showMode, final SwitchReason switchReason) {
        // Calls that arrive while a load is running keep the highest reason and mode seen. For
        // example, a running AutoSwitch load followed by prepareAd keeps AutoSwitch and raises the
        // mode to App.
        if (switchReason.isHigherThan(this.switchReason)) {
            this.switchReason = switchReason;
        }

        if(showMode.isHigherThan(this.showMode)) {
            this.showMode = showMode;
        }

        // Reports the outcome to the prepare listener, tries to show with the combined reason,
        // then resets reason and mode for the next round.
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                if (prepareListener != null) {
                    if (pendingAd != null) {
                        prepareListener.onAdReady(ExpressAdView.this, pendingAd.getCpm());
                    } else {
                        prepareListener.onPrepareAdFailed(ExpressAdView.this, loadError);
                    }
                    prepareListener = null;
                }
                // With autoSwitchFlags 0, a prepareAd call reaches shouldSwitch with reason None,
                // which fails on "Not InitiativeRefreshAd", so the prepared ad stays in pendingAd
                // after onAdReady.
                showAd(ExpressAdView.this.switchReason);
                ExpressAdView.this.switchReason = SwitchReason.None;
                ExpressAdView.this.showMode = ShowMode.None;
            }
        };

        // A valid pending ad is reported through a Handler on the calling thread's looper, so the
        // listener runs after the caller returns rather than inside its stack.
        if (pendingAd != null && !pendingAd.isExpired()) {
            Handler handler = new Handler();
            handler.post(onComplete);
            return;
        }

        // An expired pending ad is released before a fresh load replaces it.
        if (pendingAd != null && pendingAd.isExpired()) {
            pendingAd.release();
            pendingAd = null;
        }

        // While a load is running, later calls only raise switchReason and showMode; the single
        // onError or onAdsLoaded callback then serves all of them.
        if (loader == null) {
            loader = new ExpressAdLoader(placementId);
            AcbLog.debug(getClass().getName(), "start load ad");
            // Requests one ad; onAdsLoaded only collects ads, and onError marks the end of the
            // load whether or not an error is set.
            loader.loadAd(1, new ExpressAdLoader.LoadListener() {
                private List<BaseBannerAd> ads = new ArrayList<>();

                @Override
                public void onAdsLoaded(ExpressAdLoader loader, List<BaseBannerAd> ads) {
                    if(ads != null) {
                        this.ads.addAll(ads);
                    }
                }

                @Override
                public void onError(ExpressAdLoader loader, AdError2 error) {
                    AcbLog.debug(getClass().getName(),  "load ad finished : " + error);
                    loadError = error;
                    // Clearing loader here lets later switchAd calls start a new load and lets
                    // showPreemption run again.
                    ExpressAdView.this.loader = null;
                    downloadRemoteTheme();

                    if(!ads.isEmpty()) {
                        if (AcbLog.isDebugging()) {
                            if (pendingAd != null) {
                                throw new AssertionError("toShowExpressAd should be null");
                            }
                        }

                        // Only the first collected ad is taken as pending.
                        pendingAd = ads.get(0);
                        logAdState();
                    }

                    onComplete.run();
                }
            });
        }
    }

    private void showAd(final SwitchReason switchReason) {
        // A transition is still running; its finishShowing call will restart the refresh cycle.
        if (switching) {
            return;
        }

        switching = true;

        if (pendingAd == null) {
            finishShowing();
            return;
        }

        // Re-checked here because visibility, flags or the shown ad may have changed during an
        // asynchronous load.
        if (!shouldSwitch(switchReason)) {
            finishShowing();
            return;
        }

        // Compressed images use RGB_565 with an 80 dp square icon and a full-width main image at
        // width/1.9. For example, 1080 px wide at density 3 gives a 240x240 icon and a 1080x568
        // image.
        if (config != null && config.needsCompressImage() && pendingAd instanceof NativeAdView) {
            ((NativeAdView) pendingAd).setBitmapConfig(Bitmap.Config.RGB_565);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int imageSize = (int) (80 * dm.density);
            ((NativeAdView) pendingAd).setTargetSizes(imageSize, imageSize, screenWidth, (int) (screenWidth / 1.9));
        }

        View childView;
        if (pendingAd instanceof NativeAdView) {
            // The vendor's own factory wins, then "default", and with neither the ad builds its
            // own container using uiAssetsPath.
            ViewFactory viewFactory = layouts.get(pendingAd.getVendorConfig().getVendorName().toLowerCase(Locale.ENGLISH));
            if (viewFactory == null) {
                viewFactory = layouts.get("default");
            }
            if (viewFactory == null) {
                childView = ((NativeAdView) pendingAd).getContainerView(getContext(), uiAssetsPath);
            } else {
                childView = ((NativeAdView) pendingAd).inflateContentView(getContext(), viewFactory);
            }
        } else {
            childView = pendingAd.createView(getContext());
        }


        // An ad that cannot produce a view is dropped, and finishShowing still restarts the
        // refresh cycle.
        if (childView == null) {
            pendingAd.release();
            pendingAd = null;
            finishShowing();
            return;
        }

        RelativeLayout containerView;
        if (ExpressAdManager.getInstance().isActivated()) {
            containerView = new TouchKeyView(getContext(), pendingAd.getVendorConfig());
        } else {
            containerView = new RelativeLayout(getContext());
        }
        containerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        containerView.setGravity(gravity);
        containerView.addView(childView);
        addView(containerView);

        // Kept so the outgoing ad can be released only after the transition finishes.
        final ShownAd previousShown = shownAd;
        shownAd = new ShownAd(pendingAd, containerView);

        List<AcbAd> ads = new ArrayList<AcbAd>();
        ads.add(pendingAd);
        AdStore.getInstance().addAds(placementId, ads);

        // A click marks the ad, so isShownLongEnough turns true and the next refresh or preemption
        // may replace it at once; express and banner vendors log lib_3 twice, with a
        // placement-name map and with a null map.
        shownAd.ad.setClickListener(new BaseBannerAd.AdClickListener() {
            @Override
            public void onAdClicked(BaseBannerAd ad) {
                if (listener != null) {
                    listener.onAdClicked(ExpressAdView.this);
                }
                shownAd.markClicked();
                String vendor = shownAd.ad.getVendorConfig().getVendorName().toLowerCase(Locale.ENGLISH);
                if (!TextUtils.isEmpty(vendor) && (vendor.endsWith("express") || vendor.endsWith("banner"))) {
                    Map<String, Object> showdata = new HashMap<String, Object>();
                    showdata.put(shownAd.ad.getVendorConfig().getPlacementName(), "");
                    Analytics.logEvent("lib_3" , showdata);

                    Analytics.logEvent("lib_3", (Map<String, Object>) null);
                }
            }
        });

        // The ad now belongs to shownAd, so it is cleared here to keep it from being shown or
        // released again as pending.
        pendingAd = null;
        logAdState();

        if (AcbLog.isDebugging()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementId + "]", Toast.LENGTH_SHORT).show();
        }
        // Same vendor-suffix rule as for clicks, logging lib_2 for the show.
        String vendor = shownAd.ad.getVendorConfig().getVendorName().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendor) && (vendor.endsWith("express") || vendor.endsWith("banner"))) {
            Map<String, Object> showdata = new HashMap<String, Object>();
            showdata.put(shownAd.ad.getVendorConfig().getPlacementName(), "");
            Analytics.logEvent("lib_2" , showdata);

            Analytics.logEvent("lib_2", (Map<String, Object>) null);
        }

        shownAd.markShown();
        adShown = true;
        // A null config passes null to SwitchStyle.fromValue.
        final SwitchStyle switchStyle = SwitchStyle.fromValue(config != null ? config.getSwitchStyle() : null);
        // Runs once the transition reports completion: starts the native bubble animation,
        // releases the outgoing ad, detaches its view's animation listener, notifies the app and
        // ends the switching state.
        final Runnable onShown = new Runnable() {
            @Override
            public void run() {
                if(shownAd.ad instanceof NativeAdView) {
                    ((NativeAdView)shownAd.ad).startBubbleAnimation();
                }

                if (previousShown != null) {
                    previousShown.ad.release();
                    previousShown.view.animate().setListener(null);
                }

                if (listener != null) {
                    listener.onAdShown(ExpressAdView.this);
                }
                finishShowing();
            }
        };

        // The transition needs measured sizes, so an unmeasured view waits for its first global
        // layout. It starts from defaultView when no ad was shown before.
        if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            switchStyle.apply(ExpressAdView.this, (previousShown == null) ? defaultView : previousShown.view, shownAd.view, onShown);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older releases use
                    // the earlier removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        shownAd.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        shownAd.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    switchStyle.apply(ExpressAdView.this, (previousShown == null) ? defaultView : previousShown.view, shownAd.view, onShown);
                }
            });
        }
    }

    /**
     * Unless forced, a load that serves an App-mode request is kept; after a release, preloadAd
     * asks for a replacement if auto switching is on.
     */
    private void releaseLoader(boolean force) {
        if (!force && showMode == ShowMode.App) {
            return;
        }
        if (loader != null) {
            loader.release();
            loader = null;
            preloadAd();
        }
    }

    /**
     * Returns whether an ad with the given CPM may replace the shown one: true if nothing is shown,
     * or if the shown ad's CPM multiplied by its placement's multiplier does not exceed the given CPM.
     */
    private boolean canPreempt(float cpmThreshold) {
        if (shownAd == null) {
            return true;
        }
        if (shownAd.ad.getCpm() < cpmThreshold) {
            AdPlacement placement = shownAd.ad.getVendorConfig();
            if (AcbLog.isDebugging() && !(placement instanceof AdPlacementConfig)) {
                throw new AssertionError("this ad's vendorConfig should be instance of AcbExpressVendorConfig");
            }

            // Raw CPM must first be strictly lower than the threshold, then the multiplied CPM
            // must not exceed it. For example, with a shown CPM of 2.0 and a multiplier of 1.5, a
            // threshold of 3.5 gives 3.0 <= 3.5 and preempts, while 2.5 does not.
            if ((placement instanceof AdPlacementConfig) && shownAd.ad.getCpm() * ((AdPlacementConfig)placement).getCpmMultiplier() <= cpmThreshold) {
                return true;
            }
        }

        AcbLog.debug(getClass().getName(), "Can not preempt show because CPM is not high enough");
        return false;
    }

    private void refreshAd(ShowMode showMode, SwitchReason switchReason) {
        // A refused refresh still restarts preloading and the timer, so the next tick tries again.
        if (!shouldSwitch(switchReason)) {
            restartRefresh();
            return;
        }

        FirebaseEventLogger.logToFirebase("AcbAds_Info_ExpressAdViewRefresh", "refresh", placementId + "$&" + switchReason.toString());
        AcbLog.debug(getClass().getName(), "start switchAd");
        switchAd(showMode, switchReason);
    }

    /**
     * With any flag set, a switch needs the view visible or an InitiativeSwitch; with no flags,
     * only InitiativeSwitch passes. It then switches if nothing is shown, if the reason outranks
     * AutoSwitch while auto switching is not disabled, or if the shown ad is long enough. For
     * example, after 5 s of a 30 s interval VisibilityChange passes, but AutoSwitch does not.
     */
    private boolean shouldSwitch(SwitchReason switchReason) {
        String message;

        if (destroyed) {
            message = "Already Destroyed, should NOT.";

        }else if (autoSwitchFlags != 0) {
            if (visibility.isVisible() || switchReason == SwitchReason.InitiativeSwitch) {
                if (shownAd == null) {
                    message = "No Ads showing, should SWITCH.";
                    AcbLog.debug("ExpressShouldSwitchCheck", message);
                    return true;
                }
                if ((config != null && !config.isAutoSwitchDisabled() && switchReason.isHigherThan(SwitchReason.AutoSwitch)) || shownAd.isShownLongEnough()) {
                    message = "ShownLongEnough, should SWITCH.";
                    AcbLog.debug("ExpressShouldSwitchCheck", message);
                    return true;
                } else {
                    message = "Not ShownLongEnough, should NOT.";
                }
            } else {
                message = "Not visible, should NOT.";
            }
        } else if (switchReason != SwitchReason.InitiativeSwitch) {
            message = "Not InitiativeRefreshAd, should NOT.";

        } else {
            if (shownAd == null) {
                message = "No Ads showing, should SWITCH.";
                AcbLog.debug("ExpressShouldSwitchCheck", message);
                return true;
            }
            if ((config != null && !config.isAutoSwitchDisabled() && switchReason.isHigherThan(SwitchReason.AutoSwitch)) || shownAd.isShownLongEnough()) {
                message = "ShownLongEnough, should SWITCH.";
                AcbLog.debug("ExpressShouldSwitchCheck", message);
                return true;
            } else {
                message = "Not ShownLongEnough, should NOT.";
            }
        }

        AcbLog.debug("ExpressShouldSwitchCheck", message);
        return false;
    }

    private void preloadAd() {
        // Preloads one ad for the placement only while some auto-switch bit is set.
        if (autoSwitchFlags != 0) {
           ExpressAdManager.preload(1, placementId);
        }
    }

    private void cancelPreempt() {
        if (preemptTimer != null) {
            preemptTimer.cancel();
            preemptTimer = null;
        }
    }

    /**
     * Needs a config, refresh enabled and bit 1. It replaces any running timer, and the tick
     * re-checks bit 1 because the flags may have changed during the wait.
     */
    private void scheduleRefresh() {
        if (config == null) {
            return;
        }
        if (!config.getRefreshConfig().isEnabled()) {
            return;
        }

        if ((autoSwitchFlags & 1) == 0) {
            return;
        }

        cancelRefresh();

        refreshTimer = new CountdownTimer();
        refreshTimer.start(new Runnable() {
            @Override
            public void run() {
                if ((autoSwitchFlags & 1) == 0) {
                    return;
                }
                // refreshAd, or finishShowing after a switch, calls restartRefresh, which
                // schedules the next tick and keeps the cycle going.
                refreshAd(ShowMode.Auto, SwitchReason.AutoSwitch);
            }
        }, getRefreshIntervalInMs());
    }

    private void cancelRefresh() {
        // Only cancels; the reference stays until scheduleRefresh replaces it.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    private void logAdState() {
        if (!AcbLog.isDebugging()) {
            return;
        }

        if (shownAd != null) {
            AcbLog.debug(getClass().getName(), String.format("Showing ad : (vendor = %s, CPM = %f)",
                    shownAd.ad.getVendorConfig().getVendorName(), shownAd.ad.getCpm()));
        } else {
            AcbLog.debug(getClass().getName(), "Showing ad : ");
        }

        if (pendingAd != null) {
            AcbLog.debug(getClass().getName(), String.format("toShow ad : (vendor = %s, CPM = %f)",
                    pendingAd.getVendorConfig().getVendorName(), pendingAd.getCpm()));
        } else {
            AcbLog.debug(getClass().getName(), "toShow ad : ");
        }
    }

    private int getRefreshIntervalInMs() {
        if (config == null) {
            return 0;
        }
        // The interval is configured in seconds; 30 gives 30000 ms.
        return config.getRefreshConfig().getInterval() * 1000;
    }

    private void restartRefresh() {
        preloadAd();
        scheduleRefresh();
    }

    private void downloadRemoteTheme() {
        ThemeManager.getInstance().downloadRemoteTheme(placementId);
    }

    private void finishShowing() {
        switching = false;
        restartRefresh();
    }

    private boolean canShowPreempt() {
        // With no pool loader the threshold is 0, which still passes when nothing is shown.
        AdLoader loader = ExpressAdManager.getInstance().getAdByPlacement(getContext(), placementId);
        return canPreempt(loader == null ? 0 : loader.getPreemptCpm());
    }

    private boolean isPreemptEnabled() {
        if (config == null) {
            return false;
        } else {
            // The load config is cast to the preemption variant, and a null result means
            // preemption is off.
            ExpressAdConfig.PreemptionAdConfig adConfig =
                    (ExpressAdConfig.PreemptionAdConfig) config.
                            getLoadConfig();
            return adConfig != null && adConfig.getPreemption().isEnabled();
        }
    }

    /**
     * Pool callback for an ad that may preempt. When the current ad has not finished its interval,
     * the attempt waits out the rest: shown 12 s of a 30 s interval gives an 18000 ms delay, and a
     * clicked ad gives 0.
     */
    @Override
    public void showPreemption() {

        if (loader != null) {
            AcbLog.debug(getClass().getName(), "is loading ad，so not showPreemption");
            return;
        }

        if (destroyed) {
            AcbLog.debug(getClass().getName(), "The expressAdView is destroyed, so not showPreemption");
            return;
        }

        if (preemptTimer != null) {
            AcbLog.debug(getClass().getName(), "already delay showPreemption");
            return;
        }

        int delayMs = 0;
        if(shownAd != null && !shownAd.isShownLongEnough()) {
            delayMs = shownAd.getRemainingMs();
        }
        AcbLog.debug(getClass().getName(), "delay " + delayMs + "ms to preemptShow");
        preemptTimer = new CountdownTimer();
        preemptTimer.start(new Runnable() {
            @Override
            public void run() {
                // Re-checked because the config may have changed during the delay.
                if (!isPreemptEnabled()) {
                    AcbLog.debug(getClass().getName(), "ShowPreemptionConfig is not enabled");
                    return;
                }

                AcbLog.debug(getClass().getName(), "try showPreemption");
                preemptTimer = null;

                if (loader != null) {
                    return;
                }

                // Uses the same gate as a timed auto switch.
                if (!shouldSwitch(SwitchReason.AutoSwitch)) {
                    return;
                }

                // Compares against the pool's preempt CPM before taking an ad out of the pool.
                if(canShowPreempt() == false) {
                    return;
                }

                AdLoader loader = ExpressAdManager.getInstance().getAdByPlacement(getContext(), placementId);
                List<AcbAd> ads = null;
                if (loader != null) {
                    ads = loader.fetchAds(1, false, ExpressAdView.this.placementId);
                }
                if (ads == null || ads.isEmpty()) {
                    return;
                }

                BaseBannerAd newAd = ExpressAdLoader.wrapAd(ads.get(0), (ExpressAdConfig) loader.getConfig());
                AcbLog.debug(getClass().getName(), "Fetch Ad from controller and try showPreemption");
                // The fetched ad's own CPM decides, and a losing ad goes back to the pool.
                if (!canPreempt(newAd.getCpm())) {
                    AcbLog.debug(getClass().getName(), "Put ad back into pool");

                    loader.returnAds(ads);
                    return;
                }

                AcbLog.debug(getClass().getName(), "Do showPreemption");

                // Only the preempting ad stays pending: a valid earlier pending ad returns to the
                // pool and an expired one is released.
                if(pendingAd != null) {
                    if(pendingAd.isExpired()) {
                        pendingAd.release();
                    }else {
                        loader.returnAds(Collections.singletonList(pendingAd));
                    }
                }
                pendingAd = newAd;

                logAdState();

                // showAd runs shouldSwitch again and then shows the new ad.
                showAd(SwitchReason.AutoSwitch);
            }
        }, delayMs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the visibility checker bind to the window the view is now attached to.
        visibility.rebindActivity();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visibility.unregisterPreDraw();
    }

    @Override
    public void onVisibilityChanged() {
        // When shown, bit 2 tries a VisibilityChange switch and bit 1 restarts the timer, also
        // trying at once if nothing is shown. When hidden, the timer, a non-App load and a waiting
        // preemption are all stopped.
        if (visibility.isVisible()) {
            if((autoSwitchFlags & 2) == 2) {
                refreshAd(ShowMode.Auto, SwitchReason.VisibilityChange);
            }

            if((autoSwitchFlags & 1) == 1) {
                scheduleRefresh();
                if(shownAd == null) {
                    refreshAd(ShowMode.Auto, SwitchReason.AutoSwitch);
                }
            }
        } else {
            cancelRefresh();
            releaseLoader(false);
            cancelPreempt();
        }
    }

    /**
     * The trace is ended in finally, so early returns are timed as well.
     */
    public void prepareAd(PrepareListener listener) {
        String prepareTraceId = FirebasePerfTracer.startTrace("prepareAd");
        try {

            if (destroyed) {
                return;
            }

            prepareListener = listener;

            // Reason None only raises the mode; whether the ad is shown afterwards depends on
            // shouldSwitch, as traced in switchAd.
            switchAd(ShowMode.App, SwitchReason.None);

        }finally {
            FirebasePerfTracer.endTrace(prepareTraceId);
        }
    }

    /**
     * Ends this view for good: it stops listening to the config, the placement's pool and the
     * screen, and drops its load.
     */
    public void destroy() {
        // Setting destroyed first makes shouldSwitch refuse any switch from a load that is still
        // completing.
        destroyed = true;
        RemoteConfig.removeListener(configListener);
        AdLoader loader = ExpressAdManager.getInstance().getAdByPlacement(getContext(), placementId);
        if (loader != null) {
            loader.removePoolListener(this);
        }
        // Clearing the flags first stops the timer and checker and makes the preloadAd inside
        // releaseLoader do nothing; the forced release then cancels even an App load.
        setAutoSwitchAd(0);
        releaseLoader(true);
    }

    // Bit 1 enables timed auto switching, bit 2 switching when the view becomes visible.
    public void setAutoSwitchAd(int flags) {
        // Re-applying the same flags is a no-op, so the timer and checker are not restarted.
        if(autoSwitchFlags == flags) {
            return;
        }

        // Flags are stored before releaseLoader so its preloadAd call sees the new value.
        autoSwitchFlags = flags;
        releaseLoader(false);

        if((flags & 1) == 0) {
            cancelRefresh();
        }else { // enable auto switch
            scheduleRefresh();
        }

        if(flags == 0) {
            visibility.stop();
        } else {
            visibility.start();
        }
    }

    /**
     * The factory applies to every vendor without its own entry.
     */
    public void setCustomLayout(ViewFactory viewFactory) {
        layouts.put("default", viewFactory);
    }

    @Deprecated
    public void setCustomUiAssetsPath(String uiAssetsPath) {
        // The resolved path is stored and its theme preloaded; showAd uses it only when no layout
        // factory matches.
        this.uiAssetsPath = new ScreenSizeUrls(uiAssetsPath).resolveUrl(getContext());
        ThemeManager.getInstance().preloadAssetTheme(this.uiAssetsPath);
    }

    /**
     * Stored for the first transition; it is added to the layout only if no ad has been shown yet.
     */
    public void setDefaultView(View view) {
        this.defaultView = view;

        if (!adShown) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(view);
        }
    }

    public void setExpressAdViewListener(ExpressAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Also recorded for ad containers created later; existing containers keep their gravity.
     */
    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }
}
