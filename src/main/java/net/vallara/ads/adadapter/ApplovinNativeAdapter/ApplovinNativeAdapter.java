/*
 * Native-ad adapter that requests AppLovin native ads straight from the SDK's native ad service,
 * without a shared manager. onLoad checks the placement ids and AdChecker, marks the load start,
 * opens a perf trace, and asks for getRequestCount() ads on the first id. The static
 * NativeAdLoadListener holds the adapter weakly and ends the trace. On failure it maps the SDK
 * error code to a name; on success it wraps each non-null returned ad in an ApplovinNativeAd. Both
 * SDK setup and readiness come from AppLovinAdapterHelper.
 */
package net.vallara.ads.adadapter.ApplovinNativeAdapter;

import android.app.Application;
import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AppLovinAdapterHelper;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinNativeAdapter extends AdVendorAdapter {
    /**
     * Written by onLoad and read by whichever listener callback arrives, which ends that trace.
     */
    public String requestId;

    /**
     * The listener is static and holds the adapter only through a weak reference, so a pending
     * request does not keep the adapter alive. If the adapter has been collected, the result is
     * dropped.
     */
    private static class NativeAdLoadListener implements AppLovinNativeAdLoadListener {
        private WeakReference<ApplovinNativeAdapter> adapterRef;

        private NativeAdLoadListener(ApplovinNativeAdapter applovinNativeAdapter) {
            this.adapterRef = new WeakReference(applovinNativeAdapter);
        }

        public void onNativeAdsFailedToLoad(int errorCode) {
            ApplovinNativeAdapter adapter = this.adapterRef.get();
            if (adapter != null) {
                FirebasePerfTracer.endTrace(adapter.requestId);
                String errorBody = "UNSPECIFIED_ERROR";
                // Codes not listed keep the default UNSPECIFIED_ERROR, the same text as -1. For
                // example, 204 becomes NO_FILL and -103 becomes NO_NETWORK.
                switch (errorCode) {
                    case -900:
                        errorBody = "INVALID_URL";
                        break;
                    case -800:
                        errorBody = "INVALID_RESPONSE";
                        break;
                    case -702:
                        errorBody = "NATIVE_AD_IMPRESSION_ALREADY_TRACKED";
                        break;
                    case -700:
                        errorBody = "UNABLE_TO_PREPARE_NATIVE_AD";
                        break;
                    case -600:
                        errorBody = "INCENTIVIZED_USER_CLOSED_VIDEO";
                        break;
                    case -500:
                        errorBody = "INCENTIVIZED_SERVER_TIMEOUT";
                        break;
                    case -400:
                        errorBody = "INCENTIVIZED_UNKNOWN_SERVER_ERROR";
                        break;
                    case -300:
                        errorBody = "INCENTIVIZED_NO_AD_PRELOADED";
                        break;
                    case -202:
                        errorBody = "UNABLE_TO_PRECACHE_VIDEO_RESOURCES";
                        break;
                    case -201:
                        errorBody = "UNABLE_TO_PRECACHE_IMAGE_RESOURCES";
                        break;
                    case -200:
                        errorBody = "UNABLE_TO_PRECACHE_RESOURCES";
                        break;
                    case -103:
                        errorBody = "NO_NETWORK";
                        break;
                    case -102:
                        errorBody = "FETCH_AD_TIMEOUT";
                        break;
                    case -22:
                        errorBody = "SDK_DISABLED";
                        break;
                    case -8:
                        errorBody = "INVALID_AD_TOKEN";
                        break;
                    case -7:
                        errorBody = "INVALID_ZONE";
                        break;
                    case -6:
                        errorBody = "UNABLE_TO_RENDER_AD";
                        break;
                    case -1:
                        errorBody = "UNSPECIFIED_ERROR";
                        break;
                    case 204:
                        errorBody = "NO_FILL";
                        break;
                }
                // The error carries the placement's vendor name together with the mapped text.
                adapter.notifyLoadFailed(AdErrorFactory.create(adapter.adPlacement.getVendorName(), errorBody));
            }
        }

        public void onNativeAdsLoaded(List<AppLovinNativeAd> nativeAds) {
            ApplovinNativeAdapter applovinNativeAdapter = this.adapterRef.get();
            if (applovinNativeAdapter != null) {
                FirebasePerfTracer.endTrace(applovinNativeAdapter.requestId);
                List nativeAdsList = new ArrayList();
                // A null list, an empty list and a list holding only nulls all leave nativeAdsList
                // empty, which leads to the failure branch below.
                if (!(nativeAds == null || nativeAds.isEmpty())) {
                    for (AppLovinNativeAd ad : nativeAds) {
                        if (ad != null) {
                            nativeAdsList.add(new ApplovinNativeAd(applovinNativeAdapter.context, applovinNativeAdapter.adPlacement, ad));
                        }
                    }
                }
                // Success needs at least one wrapped ad; otherwise the load fails with error 20.
                if (!nativeAdsList.isEmpty()) {
                    applovinNativeAdapter.notifyLoaded(nativeAdsList);
                } else {
                    applovinNativeAdapter.notifyLoadFailed(AdErrorFactory.create(20));
                }
            }
        }
    }

    /**
     * Returns true unconditionally and does no work; SDK setup is done in initializeSDK.
     */
    public static boolean initSDK(Context applicationContext) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable initFinishedRunnable) {
        // Init goes straight to the helper, with the finished runnable and the main-thread
        // handler.
        AppLovinAdapterHelper.initialize(application, initFinishedRunnable, ThreadManager.getInstance().getMainHandler());
    }

    public ApplovinNativeAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);
    }

    protected boolean isSdkReady() {
        // Ready exactly when the shared AppLovin helper reports that it is initialized.
        return AppLovinAdapterHelper.isInitialized();
    }

    public void onSetup() {
        this.adPlacement.setCacheOptions(3600, 4, 1);
    }

    public void onLoad() {
        // With no ids the load fails with error 15 before any SDK call, so the [0] index below
        // always has an element.
        if (this.adPlacement.getPlacementIds().length <= 0) {
            AcbLog.error("AppLovinAdapter_TAG","onLoad must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
        } else if (AdChecker.canLoad(this.context, this.adPlacement.getConfigMap())) {
            markLoadStart();
            // The trace starts right before the request, and both listener callbacks end it
            // through requestId.
            this.requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "APPLOVINNATIVE");
            // Each load creates a new listener that is tied to this adapter only weakly.
            AppLovinSdk.getInstance(this.context).getNativeAdService().loadNativeAds(this.adPlacement.getRequestCount(), this.adPlacement.getPlacementIds()[0], new NativeAdLoadListener(this));
        } else {
            notifyLoadFailed(AdErrorFactory.create(14));
        }
    }
}
