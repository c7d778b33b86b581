/*
 * Loads a DFP native ad with an AdLoader and reports it to the AdVendorAdapter base as a
 * DfpNativeAd. onLoad checks the placement ids and AdChecker preconditions. It then, on the main
 * handler, builds native options, registers app-install and/or content listeners according to the
 * placement's categories, attaches a DfpNativeListener and starts the load. The delivered
 * DfpNativeAd is kept in nativeAd, so the listener can route impressions and clicks to it.
 * requestId links the trace started before loadAd to the callback that ends it.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.common.util.ThreadManager;

public class DfpNativeAdapter extends AdVendorAdapter {

    private com.google.android.gms.ads.AdLoader adLoader;
    /**
     * Read once at construction from the config key videoStartMuted, defaulting to true, and
     * applied to the video options of every request.
     */
    private boolean videoStartMuted;
    /**
     * Read by DfpNativeListener through its weak reference to end the trace on failure.
     */
    public String requestId;
    /**
     * Most recently delivered ad; null until a format listener succeeds, and replaced on each
     * later success.
     */
    public DfpNativeAd nativeAd;
    /**
     * True when the AdLoader class resolves; a linkage Error means the ads library is absent.
     */
    public static boolean initSDK(Context context) {
        try {
            com.google.android.gms.ads.AdLoader.class.getSimpleName();
            return true;
        } catch (Error err) {
            return false;
        }
    }

    public static void initializeSDK(Application application, Runnable userFunc) {
        GoogleAdapterHelper.initialize(application, userFunc, ThreadManager.getInstance().getMainHandler());
    }

    public DfpNativeAdapter(Context context, AdPlacement placement) {
        super(context, placement);
        videoStartMuted = MapUtils.getBoolean(placement.getConfigMap(), true, "videoStartMuted");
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
    public void onLoad() {
        try {
            if(placement.getPlacementIds().length <= 0) {
                AcbLog.error("DfpNativeAdapter", "onLoad must have plamentId");
                notifyLoadFailed(AdErrorFactory.create(15));
                return ;
            }
            
            if(!AdChecker.canLoad(context, placement.getConfigMap())){
                notifyLoadFailed(AdErrorFactory.create(14));
                return ;
            }
            
            // Building and loading happen on the main handler; onLoad itself returns right after
            // posting.
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Image URLs are not returned (the SDK supplies the images), landscape images
                    // are preferred and the AdChoices icon is placed top right.
                    final NativeAdOptions.Builder optionsBuilder = new
                            NativeAdOptions.Builder().setReturnUrlsForImageAssets(false).setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE);
                    optionsBuilder.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT);

                    optionsBuilder.setVideoOptions(new VideoOptions.Builder().setStartMuted(videoStartMuted).build());

                    final NativeAdOptions adOptions = optionsBuilder.build();

                    try {
                        com.google.android.gms.ads.AdLoader.Builder loaderBuilder = new
                                com.google.android.gms.ads.AdLoader.Builder(context, placement.getPlacementIds()[0]);

                        // Category 1 registers the app-install format and category 2 the content
                        // format; with both, either kind of ad the server returns is accepted.
                        if (placement.hasCategory(1)) {
                            AcbLog.log("Dfp load categogy : app");
                            loaderBuilder.forAppInstallAd(new com.google.android.gms.ads.formats.NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                                @Override
                                public void onAppInstallAdLoaded(com.google.android.gms.ads.formats.NativeAppInstallAd dfpAppInstallAd) {
                                    AcbLog.info("DfpNativeAdapter", "onAppInstallAdLoaded()");
                                    // A null ad from the SDK is reported as error 20 and leaves
                                    // nativeAd unchanged.
                                    if (dfpAppInstallAd == null){
                                        notifyLoadFailed(AdErrorFactory.create(20));
                                        return;
                                    }
                                    FirebasePerfTracer.endTrace(requestId);
                                    // The wrapper takes a content ad and an app-install ad, and
                                    // exactly one of the two is non-null here.
                                    nativeAd = new DfpNativeAd(placement, null,dfpAppInstallAd);
                                    ArrayList nativeAds = new ArrayList<>();
                                    nativeAds.add(nativeAd);
                                    notifyLoaded(nativeAds);
                                }
                            });
                        }

                        if (placement.hasCategory(2)) {
                            AcbLog.log("Dfp load categogy : link");
                            loaderBuilder.forContentAd(new com.google.android.gms.ads.formats.NativeContentAd.OnContentAdLoadedListener() {
                                @Override
                                public void onContentAdLoaded(com.google.android.gms.ads.formats.NativeContentAd dfpContentAd) {
                                    AcbLog.info("DfpNativeAdapter", "onContentAdLoaded()");
                                    if (dfpContentAd == null){
                                        notifyLoadFailed(AdErrorFactory.create(20));
                                        return;
                                    }
                                    FirebasePerfTracer.endTrace(requestId);
                                    nativeAd = new DfpNativeAd(placement, dfpContentAd, null);
                                    ArrayList nativeAds = new ArrayList<>();
                                    nativeAds.add(nativeAd);
                                    notifyLoaded(nativeAds);
                                }
                            });
                        }
                        // The listener holds the adapter weakly, so the loader's reference to the
                        // listener does not keep this adapter alive.
                        adLoader = loaderBuilder.withAdListener(new DfpNativeListener(DfpNativeAdapter.this)).withNativeAdOptions(adOptions).build();
                    } catch (NullPointerException exp) {
                        notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (exp == null ? "exception=null" : Log.getStackTraceString(exp))));
                        return;
                    }

                    com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder requestBuilder = new com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder();
                    if (!AcbUserConfig.getInstance().isGdprConsentGranted()) {
                        final Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }

                    if(!TextUtils.isEmpty(placement.getContentUrl())){
                        requestBuilder.setContentUrl(placement.getContentUrl());
                    }
                    // In debug builds exactly one test device is added: the second placement id
                    // when present and non-empty, otherwise the fixed id.
                    if(AcbLog.isDebugging())
                        requestBuilder.addTestDevice((placement.getPlacementIds().length > 1 && !TextUtils.isEmpty(placement.getPlacementIds()[1]))? placement.getPlacementIds()[1] : "B3EEABB8EE11C2BE770B684D95219ECB");
                    // The load start and trace are recorded just before the request, so requestId
                    // is set before any callback can end it.
                    markLoadStart();
                    requestId = FirebasePerfTracer.startTrace("adapter_request_async","vendor","DFPNATIVE");
                    adLoader.loadAd(requestBuilder.build());
                }
            });
        } catch (Throwable t) {
            notifyLoadFailed(AdErrorFactory.create(9, t.toString()));
        }
    }

    /**
     * Forwards SDK ad events to the adapter; once the adapter has been garbage-collected, the
     * callbacks only log.
     */
    private static class DfpNativeListener extends com.google.android.gms.ads.AdListener {

        private WeakReference<DfpNativeAdapter> adapterRef;

        private DfpNativeListener(DfpNativeAdapter nativeAdapter) {
            this.adapterRef = new WeakReference<>(nativeAdapter);
        }

        @Override
        public void onAdClosed() {
            AcbLog.info("DfpNativeAdapter", "onAdClosed()");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Two traces are ended, the fixed name adapter_request and then the adapter's
            // requestId, before the vendor error code is reported.
            FirebasePerfTracer.endTrace("adapter_request");
            AcbLog.info("DfpNativeAdapter", "onAdFailedToLoad(), Dfp Native Ad Request Failed! error code = " + errorCode);
            if (adapterRef.get() != null) {
                FirebasePerfTracer.endTrace(adapterRef.get().requestId);
                adapterRef.get().notifyLoadFailed(AdErrorFactory.create("Dfp Native",errorCode));
            }
        }

        @Override
        public void onAdImpression() {
            if (adapterRef.get() != null) {
                // Impressions are recorded on the most recently delivered nativeAd.
                adapterRef.get().nativeAd.recordImpression();
            }
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.info("DfpNativeAdapter", "onAdLeftApplication(), The Ad Is Clicked.");
            if (adapterRef.get() != null) {
                // Leaving the application is taken as the click signal for native ads and
                // forwarded to the current nativeAd.
                adapterRef.get().nativeAd.notifyClicked();
            }
        }

        @Override
        public void onAdOpened() {
            AcbLog.info("DfpNativeAdapter", "onAdOpened()");
        }
    }
}
