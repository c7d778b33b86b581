/*
 * Loads DFP interstitial ads through the Google Mobile Ads SDK and hands each loaded ad to the
 * base adapter as a DfpInterstitialAd. onLoad either delegates to the first sub-adapter, when
 * setSubAdapters has supplied any, or calls requestAd, which checks AdChecker and then creates,
 * configures and loads a PublisherInterstitialAd on the main handler. Load callbacks are re-posted
 * to the main handler before notifyLoaded or notifyLoadFailed runs, and a successful load moves
 * the SDK ad into the wrapper. forwardResult and deliverAds let sub-adapters report through this
 * adapter. The interstitialAd field is written and cleared only inside runnables posted to the
 * main handler, including in release.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;

/**
 * Dfp Interstitial Adapter
 */

public class DfpInterstitialAdapter extends AcbInterstitialAdapter {

    private final static String tag = DfpInterstitialAdapter.class.getSimpleName();
    /**
     * Non-null only between requestAd creating it and the posted onAdLoaded step handing it to
     * DfpInterstitialAd.
     */
    private PublisherInterstitialAd interstitialAd;
    /**
     * Null or empty means this adapter requests ads itself; see hasSubAdapters.
     */
    private List<AdVendorAdapter> subAdapters;
    /**
     * Trace id from startTrace, ended by whichever load callback fires.
     */
    private String requestId;

    public DfpInterstitialAdapter(Context context, AdPlacement placement) {
        super(context, placement);
        // Casts placement to AdPlacementConfig, so construction throws ClassCastException for any
        // other placement type.
        GoogleAdapterHelper.attachBiddingAdapters(context, (AdPlacementConfig) placement, DfpInterstitialAdapter.this);
    }

    /**
     * Static across all instances and never assigned, so the Huawei branch in initSDK never
     * refuses.
     */
    private static boolean sdkInitialized = false;

    /**
     * Returns true only when the OS is at least ICE_CREAM_SANDWICH, the device guard below does
     * not apply, and both DFP classes resolve.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AcbLog.warn("Failed to Create Ad, The Android version wasn't supported! DFPBanner support version is " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            return false;
        }
        if (sdkInitialized && GoogleAdapterHelper.huaweiDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false;
        }
        try {
            // Referencing the class literals forces class loading; if the ads library is absent a
            // linkage Error such as NoClassDefFoundError is thrown and caught, so false is
            // returned.
            PublisherInterstitialAd.class.getName();
            com.google.android.gms.ads.doubleclick.PublisherAdRequest.class.getName();
            return true;
        } catch (Error err) {
            return false;
        }
    }

    public static void initializeSDK(Application application, Runnable userFunc) {
        GoogleAdapterHelper.initialize(application, userFunc, ThreadManager.getInstance().getMainHandler());
    }

    private void requestAd() {

        // Load preconditions from the placement's config map are checked on the calling thread;
        // failing them reports error 14 without touching the SDK.
        if(!AdChecker.canLoad(context, placement.getConfigMap())){
            notifyLoadFailed(AdErrorFactory.create(14));
            return ;
        }

        // The SDK ad is created, configured and loaded on the main handler's thread.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                interstitialAd = new PublisherInterstitialAd(context);
                // onLoad has already ensured at least one id; the first is the ad unit, and a
                // second one is only used as a test device in debug builds.
                interstitialAd.setAdUnitId(placement.getPlacementIds()[0]);

                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        FirebasePerfTracer.endTrace(requestId);
                        // The failure is re-posted to the main handler instead of being reported
                        // from inside the SDK callback.
                        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyLoadFailed(AdErrorFactory.create(placement.getVendorName(), errorCode));
                            }
                        });
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        FirebasePerfTracer.endTrace(requestId);
                        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // release may have cleared the field between onAdLoaded and this
                                // posted runnable; in that case the load is reported as failed
                                // rather than delivering a null ad.
                                if (interstitialAd != null) {
                                    List<AcbAd> ads = new ArrayList<>();
                                    ads.add(new DfpInterstitialAd(placement, interstitialAd));
                                    // The load listener is detached and ownership moves to
                                    // DfpInterstitialAd, which installs its own listener in
                                    // doShow; the adapter keeps no reference afterwards.
                                    interstitialAd.setAdListener(null);
                                    interstitialAd = null;
                                    notifyLoaded(ads);
                                } else {
                                    notifyLoadFailed(AdErrorFactory.create(0,"publisherInterstitialAd is null"));
                                }
                            }
                        });
                    }
                });
                com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder builder = new com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder();
                // Without GDPR consent, npa=1 in the AdMob extras bundle requests non-personalized
                // ads.
                if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                    final Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                // A content URL is passed only when the placement has a non-empty one.
                if (!TextUtils.isEmpty(placement.getContentUrl())) {
                    builder.setContentUrl(placement.getContentUrl());
                }
                // In debug builds the second configured id is registered as a test device.
                if(AcbLog.isDebugging() && placement.getPlacementIds().length > 1){
                    String secondPlacementId = placement.getPlacementIds()[1];
                    if(!TextUtils.isEmpty(secondPlacementId)){
                        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(secondPlacementId);
                    }
                }
                // markLoadStart and the trace start come before the request, so even a
                // synchronous throw reports failure after the start.
                try {
                    markLoadStart();
                    requestId = FirebasePerfTracer.startTrace("adapter_request_async","vendor","DFPINTERSTITIAL");
                    interstitialAd.loadAd(builder.build());
                } catch (Exception e) {
                    // Both Exception and Error from the load call are reported as error 9 carrying
                    // the throwable's text.
                    notifyLoadFailed(AdErrorFactory.create(9, e.toString()));
                } catch (Error e) {
                    notifyLoadFailed(AdErrorFactory.create(9, e.toString()));
                }
            }
        });
    }

    /**
     * Once set to a non-empty list, onLoad delegates to these adapters instead of calling requestAd.
     */
    public void setSubAdapters(List<AdVendorAdapter> subAdapters) {
        this.subAdapters = subAdapters;
    }

    public void forwardResult(AdError2 error) {
        // Lets a sub-adapter's failure surface as this adapter's own load failure.
        notifyLoadFailed(error);
    }

    public void deliverAds(List<AcbAd> ads) {
        // Lets a sub-adapter's ads surface as this adapter's own load result.
        notifyLoaded(ads);
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdapterHelper.isAvailable();
    }

    @Override
    public void onSetup() {
        // Uses the same cache options as DfpNativeAdapter.onSetup.
        placement.setCacheOptions(3600, 100, 5);
    }

    @Override
    public void onLoad() {

        // An empty id list fails with error 15 before any delegation or request.
        if (placement.getPlacementIds().length <= 0) {
            AcbLog.error(tag, getClass().getSimpleName() + " Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }

        if (hasSubAdapters()) {
            if (subAdapters.size() > 0) {
                // Only the first sub-adapter is loaded here; the others are not started by this
                // method.
                subAdapters.get(0).load();
            } else {
                notifyLoadFailed(AdErrorFactory.create(17));
            }
        } else {
            requestAd();
        }
    }

    @Override
    public void release() {
        // Sub-adapters are released on the calling thread, while the SDK ad is cleared on the main
        // handler, where it was created.
        for (int i = 0; i < subAdapters.size(); i++) {
            subAdapters.get(i).release();
        }
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.setAdListener(null);
                    interstitialAd = null;
                }
            }
        });
        // Runs right after posting, without waiting for the posted cleanup to execute.
        super.release();
    }

    public boolean hasSubAdapters() {
        // Null and empty lists both count as having no sub-adapters.
        if (subAdapters == null || subAdapters.isEmpty()) {
            return false;
        }
        return true;
    }
}
