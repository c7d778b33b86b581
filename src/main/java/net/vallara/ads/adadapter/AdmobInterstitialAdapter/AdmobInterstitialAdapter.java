/*
 * Loads a single AdMob interstitial for a placement and passes it on as an AdmobInterstitialAd.
 * loadAd runs three checks on the caller's thread: a placement id must exist, consent is required
 * on devices flagged by the helper, and AdChecker must allow the load. Each failed check reports
 * notifyLoadFailed and returns. Otherwise the SDK object and request are built on the main handler
 * and a perf trace is started. The shared adListener ends that trace through requestKey. On
 * success it wraps the SDK object in a one-element list for notifyLoaded, and on failure it
 * reports the error code. The static methods gate or delegate SDK setup through
 * GoogleAdapterHelper.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class AdmobInterstitialAdapter extends AcbInterstitialAdapter {
    /**
     * Holds the in-flight SDK object from the posted load runnable until onAdLoaded hands it to
     * the wrapper.
     */
    protected InterstitialAd interstitialAd;

    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            AcbLog.info("AdmobInterstitialAdapter", "onAdLoaded()");
            FirebasePerfTracer.endTrace(requestKey);
            // The wrapper's constructor replaces this listener on the SDK object, so show-time
            // callbacks go to the wrapper, not the adapter.
            AdmobInterstitialAd ad = new AdmobInterstitialAd(placement, interstitialAd);
            List<AcbAd> adsList = new ArrayList<>();
            adsList.add(ad);
            // Cleared so the adapter keeps no reference to an ad that the wrapper now owns.
            interstitialAd = null;
            notifyLoaded(adsList);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            FirebasePerfTracer.endTrace(requestKey);
            notifyLoadFailed(AdErrorFactory.create("Admob Interstitial", errorCode));
        }
    };
    private static boolean sdkInitialized = false;

    /**
     * Key returned by startTrace when the request is issued, and passed to endTrace by whichever
     * load callback fires.
     */
    private String requestKey;

    public AdmobInterstitialAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context context) {
        // Requests are refused below API level 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            AcbLog.info("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        if (sdkInitialized && GoogleAdapterHelper.huaweiDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        GoogleAdapterHelper.initialize(application, runnable, ThreadManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdapterHelper.isAvailable();
    }

    @Override
    public void onSetup() {
        placement.setCacheOptions(3600, 100, 5);
    }

    @Override
    public void loadAd() {
        // With an empty id array the load fails at once, before anything is posted.
        if (placement.getPlacementIds().length <= 0) {
            AcbLog.warn("Admob Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        // On flagged devices, missing consent blocks the load entirely. Elsewhere it only adds the
        // npa extra below.
        if (GoogleAdapterHelper.huaweiDevice && !AcbUserConfig.getInstance().isGdprConsentGranted()) {
            AcbLog.error("AdmobInterstitialAdapter", "GDPR NOT CONSENT HUWEI User can't onLoad ");
            notifyLoadFailed(AdErrorFactory.create(placement.getDescription(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
            return;
        }

        if (!AdChecker.canLoad(context, placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        // The SDK object and request are created on the main handler, while the checks above ran
        // on the calling thread.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd = new InterstitialAd(context);
                    // Only the first placement id is used.
                    interstitialAd.setAdUnitId(placement.getPlacementIds()[0]);
                    interstitialAd.setAdListener(adListener);
                    AcbLog.info("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);

                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!TextUtils.isEmpty(placement.getContentUrl())) {
                        builder.setContentUrl(placement.getContentUrl());
                    }

                    Bundle extras = new Bundle();
                    // Without consent, "npa" set to "1" in the AdMobAdapter extras asks AdMob for
                    // non-personalized ads.
                    if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                        extras.putString("npa", "1");
                    }
                    // The literal "unknow" means no rating is configured. Any other value is
                    // forwarded as max_ad_content_rating.
                    if (!AcbUserConfig.getInstance().getContentRating().equals("unknow")) {
                        extras.putString("max_ad_content_rating", AcbUserConfig.getInstance().getContentRating());
                    }
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                    AdRequest request = builder.build();
                    // The load mark and trace start just before loadAd, so the timing covers the
                    // SDK request itself.
                    markLoadStart();
                    requestKey = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "ADMOBINTERSTITIAL");
                    interstitialAd.loadAd(request);
                } catch (Throwable localThrowable) {
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (localThrowable == null ? "exception=null" : Log.getStackTraceString(localThrowable))));
                }
            }
        });

    }

}
