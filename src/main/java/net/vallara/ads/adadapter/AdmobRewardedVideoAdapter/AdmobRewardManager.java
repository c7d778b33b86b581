/*
 * Coordinates the single rewarded video object that the Google Mobile Ads SDK keeps for each
 * application, turning adapter load, show and release requests into calls on it and relaying its
 * events back. Initialization waits on GoogleAdapterHelper and reports success or failure from
 * whether the helper says the SDK is available. Each load passes a checker first, then the request
 * is built and sent on the main handler. Every SDK event arrives through one shared listener and
 * is reported under the fixed rewardAdKey. The requestId field links the trace started for a load
 * to the callback that ends it, so it only ever holds the latest request's trace.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

class AdmobRewardManager extends AdVendorManager {
    private static AdmobRewardManager instance;
    /**
     * Every ad from this manager uses this one key because the SDK object is shared, and every
     * notice from the listener carries it.
     */
    protected static String rewardAdKey = "googleRewardAd";
    /**
     * Trace id of the latest load; each new request overwrites it, and the loaded or failed
     * callback ends whichever trace it holds at that moment.
     */
    private String requestId;

    private AdmobRewardManager() {
    }

    static AdmobRewardManager getInstance() {
        if (instance == null) {
            synchronized (AdmobRewardManager.class) {
                if (instance == null) {
                    instance = new AdmobRewardManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void onInitialize(Application application, final Handler handler, final Runnable callback) {
        // Success or failure is decided inside the helper's completion callback, after its
        // initialization has run, by asking whether the helper reports the SDK available.
        GoogleAdapterHelper.initialize(application, new Runnable() {

            @Override
            public void run() {
                if (GoogleAdapterHelper.isAvailable()) {
                    notifyInitSucceeded(handler, callback);
                } else {
                    notifyInitFailed(handler, callback);
                }
            }
        }, handler);
    }

    @Override
    protected void onShowAd(String key, AdInstance ad) {
        // Show does nothing when the shared object has no loaded ad, and no failure is reported in
        // that case.
        if (MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).isLoaded()) {
            MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).show();
        }
    }

    @Override
    protected void onRequestAd(final String key, final AdapterCallback factory) {
        // The callback must be an AdmobRewardedVideoAdapter; any other AdapterCallback type throws
        // ClassCastException here.
        final AdPlacement placement = ((AdmobRewardedVideoAdapter) factory).getPlacement();
        // When the checker refuses, failure is reported at once under the caller's key with error
        // code 14, and nothing is posted.
        if (AdChecker.canLoad(AcbContext.getApplication(), placement.getConfigMap())) {
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {

                    // The listener is set again on each request, before loadAd, so events from
                    // this load reach this manager.
                    MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).setRewardedVideoAdListener(listener);

                    // This vendor name, compared without regard to case, selects the plain
                    // AdRequest path; any other vendor name takes the PublisherAdRequest path
                    // below.
                    if (placement.getVendorName().equalsIgnoreCase("admobrewardedvideo")) {
                        // Without GDPR consent, on a device the helper flags as Huawei, the load
                        // is refused and reported as failed under rewardAdKey.
                        if (!AcbUserConfig.getInstance().isGdprConsentGranted() && GoogleAdapterHelper.huaweiDevice) {
                            notifyAdLoadFailed(rewardAdKey, AdErrorFactory.create(placement.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
                        } else {
                            final AdRequest.Builder rewardBuilder = new AdRequest.Builder();
                            if (!TextUtils.isEmpty(placement.getContentUrl())) {
                                rewardBuilder.setContentUrl(placement.getContentUrl());
                            }

                            // In debug builds a second placement id, when one is present, is
                            // registered as a test device; index 0 stays the ad unit id passed to
                            // loadAd.
                            if (AcbLog.isDebugging() && placement.getPlacementIds().length > 1) { // In debug mode
                                rewardBuilder.addTestDevice(placement.getPlacementIds()[1]);
                            }
                            Bundle bundle = new Bundle();
                            // Without consent the extras carry npa=1, which asks AdMob for
                            // non-personalized ads.
                            if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                                bundle.putString("npa", "1");
                            }

                            // A rating of unknow sends no limit; any other value is passed on as
                            // max_ad_content_rating.
                            if (!AcbUserConfig.getInstance().getContentRating().equals("unknow")) {
                                bundle.putString("max_ad_content_rating", AcbUserConfig.getInstance().getContentRating());
                            }
                            rewardBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                            final AdRequest adRequest = rewardBuilder.build();
                            // The trace starts just before loadAd, so it covers the SDK request
                            // until a listener callback ends it.
                            requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "ADMOBREWARD");
                            MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).loadAd(placement.getPlacementIds()[0], adRequest);
                        }

                    } else {
                        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                        if (!TextUtils.isEmpty(placement.getContentUrl())) {
                            builder.setContentUrl(placement.getContentUrl());
                        }
                        Bundle bundle = new Bundle();
                        if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                            bundle.putString("npa", "1");
                        }
                        if (!AcbUserConfig.getInstance().getContentRating().equals("unknow")) {
                            bundle.putString("max_ad_content_rating", AcbUserConfig.getInstance().getContentRating());
                        }
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

                        if (AcbLog.isDebugging() && placement.getPlacementIds().length > 1) { // In debug mode
                            builder.addTestDevice(placement.getPlacementIds()[1]);
                        }
                        // Failures in markLoadStart are swallowed so the load still proceeds; only
                        // this branch calls it.
                        try {
                            ((AdVendorAdapter) factory).markLoadStart();
                        } catch (Throwable e) {
                        }
                        requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "ADMOBREWARD");
                        MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).loadAd(placement.getPlacementIds()[0], builder.build());
                    }

                }
            });
        } else {
            notifyAdLoadFailed(key, AdErrorFactory.create(14));
        }
    }

    /**
     * One listener serves every request, and each SDK event maps to one notify call on the
     * manager; the started and completed events are ignored.
     */
    private RewardedVideoAdListener listener = new RewardedVideoAdListener() {


        @Override
        public void onRewardedVideoAdLoaded() {
            FirebasePerfTracer.endTrace(requestId);
            AdmobRewardManager.this.notifyAdLoaded(rewardAdKey);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            FirebasePerfTracer.endTrace(requestId);
            AdmobRewardManager.this.notifyAdLoadFailed(rewardAdKey, AdErrorFactory.create( "Admob Rewarded Video",errorCode));
        }

        @Override
        public void onRewarded(RewardItem reward) {
            AcbLog.debug("AcbAdmobRewardManager", "on Ad reward");
            AdmobRewardManager.this.notifyRewarded(rewardAdKey);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            AcbLog.debug("AcbAdmobRewardManager", "on Ad Display");
            AdmobRewardManager.this.notifyAdDisplayed(rewardAdKey);
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            AcbLog.debug("AcbAdmobRewardManager", "On Ad Closed");
            AdmobRewardManager.this.notifyAdClosed(rewardAdKey);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            AcbLog.debug("AcbAdmobRewardManager", "on Ad clicked");
            // Leaving the application is reported as a click.
            AdmobRewardManager.this.notifyAdClicked(rewardAdKey);
        }

        @Override
        public void onRewardedVideoCompleted() {

        }


    };


    @Override
    protected void onReleaseAd(String key, AdInstance ad) {
        // Destroys the SDK object shared across the whole application, not only the ad instance
        // passed in.
        MobileAds.getRewardedVideoAdInstance(AcbContext.getApplication()).destroy(AcbContext.getApplication());
    }

    @Override
    protected void onCancelRequest(String pid, AdapterCallback factory) {

    }
}
