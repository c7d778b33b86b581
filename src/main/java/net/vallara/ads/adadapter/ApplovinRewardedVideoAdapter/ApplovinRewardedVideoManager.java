/*
 * Keeps one AppLovin incentivized interstitial per placement id and turns the SDK's load,
 * playback, display and click listeners into the base manager's per-placement notifications.
 * onRequestAd receives the adapter as its callback, and that callback must be an
 * ApplovinRewardedVideoAdapter. An interstitial that is already ready reports loaded at once;
 * otherwise it is preloaded if AdChecker allows. onShowAd first applies the ad's mute flag to the
 * shared SDK settings and then shows. Initialization waits for AppLovinAdapterHelper and reports
 * success or failure through the given handler.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import android.app.Application;
import android.os.Handler;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.adadapter.AppLovinAdapterHelper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinRewardedVideoManager extends AdVendorManager {
    /**
     * Created lazily by getInstance and shared by every adapter and ad.
     */
    private static ApplovinRewardedVideoManager instance = null;
    /**
     * One interstitial per placement id, reused across requests and shows, so a preloaded ad is
     * found again at show time.
     */
    private Map<String, AppLovinIncentivizedInterstitial> interstitials = new HashMap();
    /**
     * Trace id of the latest preload start; the load listener reads it when it ends the trace.
     */
    private String requestId;

    protected ApplovinRewardedVideoManager() {
        super();
    }

    public static ApplovinRewardedVideoManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinRewardedVideoManager.class) {
                if (instance == null) {
                    instance = new ApplovinRewardedVideoManager();
                }
            }
        }

        return instance;
    }

    /** Returns the cached interstitial for the placement id, creating it on first use. */
    private AppLovinIncentivizedInterstitial getInterstitial(String placementId) {
        AppLovinIncentivizedInterstitial interstitial = this.interstitials.get(placementId);
        if (interstitial == null) {
            // The interstitial is bound to the SDK instance of the application context, not to an
            // activity.
            interstitial = AppLovinIncentivizedInterstitial.create(placementId, AppLovinSdk.getInstance(AcbContext.getApplication()));
            this.interstitials.put(placementId, interstitial);
        }

        return interstitial;
    }

    @Override
    protected void onInitialize(Application application, final Handler handler, final Runnable callback) {
        AppLovinAdapterHelper.initialize(application, new Runnable() {
            @Override
            public void run() {
                // Success or failure is decided from the helper's state once its callback runs,
                // then reported on the given handler.
                if (AppLovinAdapterHelper.isInitialized()) {
                    ApplovinRewardedVideoManager.this.notifyInitSucceeded(handler, callback);
                } else {
                    ApplovinRewardedVideoManager.this.notifyInitFailed(handler, callback);
                }

            }
        }, handler);
    }

    @Override
    protected void onShowAd(final String placementId, AdVendorManager.AdInstance adInstance) {
        // If no ad is ready, nothing is shown and no callback is sent, so the ad gets no display
        // or close notice.
        if (this.getInterstitial(placementId).isAdReadyToDisplay()) {
            // Muting is an SDK-wide setting, so it is set from the ad being shown just before each
            // show; the cast requires the instance to be an AcbAd.
            AppLovinSdk.getInstance(AcbContext.getApplication()).getSettings().setMuted(((AcbAd) adInstance).isMuted());
            this.getInterstitial(placementId).show(AcbContext.getApplication(), null, new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    AcbLog.debug("AcbApplovinRewardedVideoManager", "videoPlaybackBegan");
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                    AcbLog.debug("AcbApplovinRewardedVideoManager", "videoPlaybackEnded, percent = " + percentViewed);
                    if (fullyWatched) {
                        // A reward is granted only for a fully watched video; a partial view just
                        // logs the percent.
                        ApplovinRewardedVideoManager.this.notifyRewarded(placementId);
                    }

                }
            }, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    AcbLog.debug("AcbApplovinRewardedVideoManager", "adDisplayed");
                    ApplovinRewardedVideoManager.this.notifyAdDisplayed(placementId);
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    AcbLog.debug("AcbApplovinRewardedVideoManager", "adHidden");
                    // Hiding is reported as close, which ApplovinRewardedVideoAd turns into
                    // onClose.
                    ApplovinRewardedVideoManager.this.notifyAdClosed(placementId);
                }
            }, new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd ad) {
                    AcbLog.debug("AcbApplovinRewardedVideoManager", "adClicked");
                    ApplovinRewardedVideoManager.this.notifyAdClicked(placementId);
                }
            });
        }

    }

    @Override
    protected void onRequestAd(final String placementId, AdVendorManager.AdapterCallback callback) {
        // The callback must be the adapter itself, because its placement config decides whether
        // loading is allowed.
        AdPlacement placement = ((ApplovinRewardedVideoAdapter) callback).getPlacement();
        if (this.getInterstitial(placementId).isAdReadyToDisplay()) {
            // A ready ad is reported loaded at once, with no new preload and no trace.
            this.notifyAdLoaded(placementId);
        } else if (AdChecker.canLoad(AcbContext.getApplication(), placement.getConfigMap())) {
            // A failure in marking the load start is swallowed so the preload still goes ahead.
            try {
                ((AdVendorAdapter) callback).markLoadStart();
            } catch (Throwable ignored) {
            }

            this.requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "APPLOVINREWARD");
            this.getInterstitial(placementId).preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    AcbLog.info("AcbApplovinRewardedVideoManager", "AppLovin Rewarded Video Ad received");
                    FirebasePerfTracer.endTrace(ApplovinRewardedVideoManager.this.requestId);
                    ApplovinRewardedVideoManager.this.notifyAdLoaded(placementId);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    FirebasePerfTracer.endTrace(ApplovinRewardedVideoManager.this.requestId);
                    // AppLovinAdapterHelper turns the SDK's numeric error code into text for the
                    // error.
                    ApplovinRewardedVideoManager.this.notifyAdLoadFailed(placementId, AdErrorFactory.create("ApplovinRewardedVideo", AppLovinAdapterHelper.describeError(errorCode)));
                }
            });
        } else {
            // When AdChecker refuses, the request fails with error 14 and no SDK call is made.
            this.notifyAdLoadFailed(placementId, AdErrorFactory.create(14));
        }

    }

    @Override
    protected void onReleaseAd(String placementId, AdVendorManager.AdInstance adInstance) {
    }

    @Override
    protected void onCancelRequest(String placementId, AdVendorManager.AdapterCallback callback) {
    }
}
