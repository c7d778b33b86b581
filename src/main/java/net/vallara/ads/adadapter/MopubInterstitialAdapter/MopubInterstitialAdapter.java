/*
 * Loads interstitials for one placement, either through vendor adapters supplied with
 * setSubAdapters or by building a MoPub interstitial for the first placement id. onLoad first
 * requires at least one placement id, then delegates to the first sub-adapter if any were set.
 * Otherwise it runs loadInterstitial, which checks AdChecker and then creates and loads the
 * interstitial on the main handler. The MoPub listener turns the outcome into notifyLoaded or
 * notifyLoadFailed and ends a performance trace whose id is kept in asyncRequestId. The
 * interstitial field keeps the object until a successful load hands it to a MopubInterstitialAd,
 * and release destroys whatever is still held there.
 */
package net.vallara.ads.adadapter.MopubInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.MopubSdkInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.AcbLog;

/**
 * Interstitial adapter that hands loading to the adapters from setSubAdapters or loads a single
 * MoPub interstitial for the first placement id.
 */
public class MopubInterstitialAdapter extends AcbInterstitialAdapter {

    private MoPubInterstitial interstitial;
    private List<AdVendorAdapter> subAdapters;
    /**
     * This is written just before load() and read by both load callbacks, so each ends the same
     * trace.
     */
    private String asyncRequestId;

    public MopubInterstitialAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);

        // The placement is cast to AdPlacementConfig here, so this constructor requires an
        // AdPlacement of that type.
        MopubSdkInitializer.loadBidding(context, (AdPlacementConfig) adPlacement, this);
    }

    public static boolean initSDK(Context context) {
        // JELLY_BEAN is API level 16; on older devices this logs the required level and returns
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AcbLog.error("Failed to Create Ad, The Android version wasn't supported! MoPub Interstitial support version is " + Build.VERSION_CODES.JELLY_BEAN);
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application context, Runnable runnable) {
        MopubSdkInitializer.initSdk(context, runnable, ThreadManager.getInstance().getMainHandler());
    }

    public void setSubAdapters(List<AdVendorAdapter> subAdapters) {
        this.subAdapters = subAdapters;
    }

    @Override
    public void onSetup() {
        this.placement.setCacheOptions(60 * 60, 4, 1);
    }

    /**
     * These two public methods let other code finish this adapter's load, with an error or with a
     * ready list of ads, through the base class notify methods.
     */
    public void onLoadFailed(AdError2 adError) {
        notifyLoadFailed(adError);
    }

    public void onAdsLoaded(List<AcbAd> ads) {
        notifyLoaded(ads);
    }

    @Override
    public void onLoad() {
        // An empty id array fails with code 15 before sub-adapters are considered, so even a
        // delegated load needs at least one placement id.
        if (this.placement.getPlacementIds().length <= 0) {
            AcbLog.error("MoPub adapter must have PlamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }

        // Once sub-adapters were set, only the first is loaded and the MoPub interstitial path is
        // skipped entirely.
        if (hasSubAdapters()) {
            if (this.subAdapters.size() > 0) {
                AdVendorAdapter subAdapter = this.subAdapters.get(0);
                subAdapter.load();
            } else {
                notifyLoadFailed(AdErrorFactory.create(17));
            }
            return;
        }

        loadInterstitial();
    }

    private void loadInterstitial() {
        // This check runs on the calling thread; work is posted to the main handler only when it
        // passes.
        if (!AdChecker.canLoad(this.context, this.placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first placement id is used; any later ids are ignored.
                    MopubInterstitialAdapter.this.interstitial = new MoPubInterstitial(MopubInterstitialAdapter.this.context, MopubInterstitialAdapter.this.placement.getPlacementIds()[0]);
                    MopubInterstitialAdapter.this.interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
                            FirebasePerfTracer.endTrace(asyncRequestId);
                            AcbLog.debug("MopubInterstitialAdapter", "onInterstitialLoaded is in = " + Thread.currentThread().getName());
                            if (AcbLog.isDebugging()) {
                                AcbLog.info("MopubInterstitialAdapter", "onInterstitialLoaded(), ad = " + interstitialAd);
                            }
                            // A null ad in the success callback is reported as a load failure
                            // instead of being wrapped.
                            if (interstitialAd == null) {
                                AcbLog.info("MopubInterstitialAdapter", "onInterstitialLoaded(), Load Success, But The ad is Null, Return!");
                                MopubInterstitialAdapter.this.notifyLoadFailed(AdErrorFactory.create("Mopub Interstitial", "MoPub ad is null"));
                                return;
                            }
                            AcbLog.info("MopubInterstitialAdapter", "onInterstitialLoaded(), Load Success, MoPub!");

                            // Clearing the field passes ownership to the MopubInterstitialAd built
                            // next, so this adapter's release will not destroy the interstitial
                            // that the ad will later show.
                            MopubInterstitialAdapter.this.interstitial = null;

                            MopubInterstitialAd mopubInterstitialAd = new MopubInterstitialAd(MopubInterstitialAdapter.this.placement, interstitialAd);
                            List<AcbAd> tempInterstitialAds = new ArrayList<>();
                            tempInterstitialAds.add(mopubInterstitialAd);
                            MopubInterstitialAdapter.this.notifyLoaded(tempInterstitialAds);
                        }

                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode moPubErrorCode) {
                            FirebasePerfTracer.endTrace(asyncRequestId);
                            // A null MoPub code becomes the text "Unknown error", and the failure
                            // is tagged with the placement's vendor name.
                            String errorCode = moPubErrorCode != null ? moPubErrorCode.toString() : "Unknown error";
                            AcbLog.info("MopubInterstitialAdapter", "onInterstitialFailed(), Load failed, MoPub! " + errorCode);
                            MopubInterstitialAdapter.this.notifyLoadFailed(AdErrorFactory.create(MopubInterstitialAdapter.this.placement.getVendorName(), errorCode));
                        }

                        public void onInterstitialShown(MoPubInterstitial interstitial) {

                        }

                        public void onInterstitialClicked(MoPubInterstitial interstitial) {

                        }

                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {

                        }
                    });

                    // The load start mark and the trace both begin before load(), so either
                    // callback finds asyncRequestId already set when it ends the trace.
                    MopubInterstitialAdapter.this.markLoadStart();
                    asyncRequestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "MOPUBINTERSTITIAL");
                    MopubInterstitialAdapter.this.interstitial.load();
                } catch (Throwable th) {
                    // Any Throwable from building the interstitial, setting its listener or
                    // calling load() is reported as failure code 9, with the stack trace in the
                    // message.
                    MopubInterstitialAdapter.this.notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (th == null ? "exception=null" : Log.getStackTraceString(th))));
                }
            }
        });
    }

    @Override
    protected boolean isSdkReady() {
        return MopubSdkInitializer.isInitialized();
    }

    /**
     * True only for a non-null, non-empty list of sub-adapters.
     */
    public boolean hasSubAdapters() {
        if (this.subAdapters == null || this.subAdapters.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void release() {
        // Adapters from setSubAdapters are released first, then the interstitial is torn down on
        // the main handler.
        if (this.subAdapters != null) {
            for (int i = 0; i < this.subAdapters.size(); i++) {
                this.subAdapters.get(i).release();
            }
        }

        // Because the teardown is posted, super.release below runs before the queued destroy.
        // Nulling the field after destroy means a second release leaves the interstitial alone.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (MopubInterstitialAdapter.this.interstitial != null) {
                    MopubInterstitialAdapter.this.interstitial.setInterstitialAdListener(null);
                    MopubInterstitialAdapter.this.interstitial.destroy();
                    MopubInterstitialAdapter.this.interstitial = null;
                }
            }
        });

        super.release();
    }
}
