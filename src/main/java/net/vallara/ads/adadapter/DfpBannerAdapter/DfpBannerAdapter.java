/*
 * Loads a Google Ad Manager banner of the placement's configured size. It either loads directly
 * through a PublisherAdView or hands off to the sub-adapters, if GoogleAdapterHelper has attached
 * any in the constructor. The direct path builds and loads the view on the main thread. On success
 * it gives that view to a new DfpBannerAd and clears the field, so cancel can no longer destroy
 * it. Cancel reaches every sub-adapter and destroys any view still loading.
 */
package net.vallara.ads.adadapter.DfpBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class DfpBannerAdapter extends AcbExpressAdapter {
    private static final String TAG = "DfpBannerAdapter";
    /**
     * initSDK checks this together with GoogleAdapterHelper.huaweiDevice and the API level.
     */
    private static boolean sSdkDisabled;
    /**
     * View of the load in flight. It is set on the main thread and cleared when handed to an ad or
     * cancelled.
     */
    private PublisherAdView publisherAdView;
    /**
     * Set by setSubAdapters; when non-empty, onLoad hands off to the first entry instead of
     * loading directly.
     */
    private List<AdVendorAdapter> subAdapters;
    private String requestId;

    public DfpBannerAdapter(Context context, AdPlacement placement) {
        super(context, placement);
        GoogleAdapterHelper.attachBiddingAdapters(context, (AdPlacementConfig) placement, this);
    }

    private void requestAd() {
        // AdChecker is asked before any view is created; a refusal fails the load with error 14.
        if (!AdChecker.canLoad(this.context, this.placement.getConfigMap())) {
            this.notifyLoadFailed(AdErrorFactory.create(14));
        } else {
            // The view is an Android View, so building and loading it is posted to the main
            // thread.
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        DfpBannerAdapter.this.publisherAdView = new PublisherAdView(DfpBannerAdapter.this.context);
                        // The first placement id is the ad unit id; onLoad, the only caller,
                        // ensures at least one exists.
                        DfpBannerAdapter.this.publisherAdView.setAdUnitId(DfpBannerAdapter.this.placement.getPlacementIds()[0]);
                        // The cast requires the placement to be an AdPlacementConfig, as the
                        // constructor does too; its size becomes the only requested ad size.
                        AdPlacementConfig config = (AdPlacementConfig) DfpBannerAdapter.this.placement;
                        DfpBannerAdapter.this.publisherAdView.setAdSizes(new AdSize(config.getAdSize().getWidth(), config.getAdSize().getHeight()));
                        DfpBannerAdapter.this.publisherAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(final int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                // Notifications are posted to the main handler rather than sent
                                // from inside the SDK listener.
                                FirebasePerfTracer.endTrace(DfpBannerAdapter.this.requestId);
                                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DfpBannerAdapter.this.notifyLoadFailed(AdErrorFactory.create("Dfp Banner", errorCode));
                                    }
                                });
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                FirebasePerfTracer.endTrace(DfpBannerAdapter.this.requestId);
                                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null view means cancel cleared it after the load
                                        // began, so the load is reported failed instead of
                                        // delivering an ad.
                                        if (DfpBannerAdapter.this.publisherAdView != null) {
                                            List ads = new ArrayList();
                                            ads.add(new DfpBannerAd(DfpBannerAdapter.this.placement, DfpBannerAdapter.this.publisherAdView));
                                            // The DfpBannerAd now owns the view; clearing the
                                            // field stops cancel from destroying a delivered ad.
                                            DfpBannerAdapter.this.publisherAdView = null;
                                            DfpBannerAdapter.this.notifyLoaded(ads);
                                        } else {
                                            DfpBannerAdapter.this.notifyLoadFailed(AdErrorFactory.create(0, "Already cancelled, PublisherAdView is null"));
                                        }

                                    }
                                });
                            }
                        });
                        PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
                        // Consent is read on every request, so a change applies from the next
                        // load.
                        if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                            // Ask for non-personalized ads
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }

                        if (!TextUtils.isEmpty(DfpBannerAdapter.this.placement.getContentUrl())) {
                            requestBuilder.setContentUrl(DfpBannerAdapter.this.placement.getContentUrl());
                        }

                        String testDeviceId;
                        // In debug mode the second placement id names a test device
                        if (AcbLog.isDebugging() && DfpBannerAdapter.this.placement.getPlacementIds().length > 1) {
                            testDeviceId = DfpBannerAdapter.this.placement.getPlacementIds()[1];
                            // An empty second id adds no test device at all, not even the fixed
                            // one.
                            if (!TextUtils.isEmpty(testDeviceId)) {
                                requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(testDeviceId);
                            }
                        }

                        // The load start mark and the trace begin right before loadAd, so the
                        // timing covers only the SDK request.
                        DfpBannerAdapter.this.markLoadStart();
                        DfpBannerAdapter.this.requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "DFPBANNER");
                        DfpBannerAdapter.this.publisherAdView.loadAd(requestBuilder.build());
                    } catch (Throwable e) {
                        // Any throwable while building or loading, such as a failed cast, becomes
                        // error 9 with its text.
                        DfpBannerAdapter.this.notifyLoadFailed(AdErrorFactory.create(9, e.toString()));
                    }

                }
            });
        }

    }

    public static boolean initSDK(Context context) {
        // Below API 14 the banner is unsupported and the SDK classes are not probed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AcbLog.warn("Failed to Create Ad, The Android version wasn't supported! DFPBanner support version is 14");
            return false;
        } else if (!sSdkDisabled || !GoogleAdapterHelper.huaweiDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                // Touching these classes throws NoClassDefFoundError when the Google Ads library
                // is absent, which reports the SDK as unavailable.
                PublisherAdView.class.getName();
                AdRequest.class.getName();
                return true;
            } catch (NoClassDefFoundError e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // The shared Google helper runs SDK setup, with callbacks on the main handler.
        GoogleAdapterHelper.initialize(application, runnable, ThreadManager.getInstance().getMainHandler());
    }

    public void setSubAdapters(List<AdVendorAdapter> subAdapters) {
        this.subAdapters = subAdapters;
    }

    public void failWith(AdError2 error) {
        this.notifyLoadFailed(error);
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdapterHelper.isAvailable();
    }

    @Override
    public void onSetup() {
        this.placement.setCacheOptions(3600, 100, 5);
    }

    /**
     * Public entry that reports the given ads as this adapter's load result; failWith is the
     * failure counterpart.
     */
    public void deliverAds(List<AcbAd> ads) {
        this.notifyLoaded(ads);
    }

    @Override
    public void onLoad() {
        // A missing placement id fails with error 15 before either path is tried.
        if (this.placement.getPlacementIds().length <= 0) {
            AcbLog.error(DfpBannerAdapter.class.getName(), this.getClass().getSimpleName() + " Adapter onLoad() must have plamentId");
            this.notifyLoadFailed(AdErrorFactory.create(15));
        } else if (this.hasSubAdapters()) {
            // With sub-adapters attached, only the first one is loaded and no PublisherAdView is
            // created.
            if (this.subAdapters.size() > 0) {
                this.subAdapters.get(0).load();
            } else {
                this.notifyLoadFailed(AdErrorFactory.create(17));
            }
        } else {
            this.requestAd();
        }

    }

    @Override
    public void cancel() {
        // Every sub-adapter is cancelled before the pending view is torn down.
        for (int i = 0; i < this.subAdapters.size(); ++i) {
            this.subAdapters.get(i).cancel();
        }

        // Teardown is posted to the main thread. A view already given to a DfpBannerAd is left
        // alone, because the load callback cleared the field.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (DfpBannerAdapter.this.publisherAdView != null) {
                    DfpBannerAdapter.this.publisherAdView.destroy();
                    DfpBannerAdapter.this.publisherAdView.setAdListener(null);
                    DfpBannerAdapter.this.publisherAdView = null;
                }

            }
        });
        // super.cancel runs at once, before the posted teardown.
        super.cancel();
    }

    public boolean hasSubAdapters() {
        // Null and empty lists both select the direct PublisherAdView path.
        return this.subAdapters != null && !this.subAdapters.isEmpty();
    }
}
