/*
 * Loads one Facebook native banner for a placement and reports it as a FacebookNativeBannerAd.
 * load first checks that a placement ID exists and that AdChecker allows loading. It then posts to
 * the main handler, which creates the SDK object for the first placement ID, attaches a listener,
 * records the load start, opens a perf trace and calls loadAd. Either listener outcome closes that
 * trace through the shared requestId. On success the SDK object is wrapped, the field is cleared
 * so destroy no longer owns it, and a one-element list goes to notifyLoaded.
 */
package net.vallara.ads.adadapter.FacebooknativeBannerAdapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebooknativeBannerAdapter extends AdVendorAdapter {
    /**
     * Holds the in-flight SDK object only until a successful load hands it to a
     * FacebookNativeBannerAd; after that it is null.
     */
    private NativeBannerAd nativeBannerAd;
    /**
     * Trace id set just before loadAd and read by whichever load callback fires.
     */
    private String requestId;

    public FacebooknativeBannerAdapter(final Context context, final AdPlacement adPlacement) {
        super(context, adPlacement);

    }

    public static boolean initSDK(Context context) {
        // ICE_CREAM_SANDWICH_MR1 is API level 15, so devices below 15 are rejected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void configure() {
        // Cache settings for this placement; the argument meanings are defined by setCacheOptions.
        adPlacement.setCacheOptions(3600, 100, 5, 30);
    }

    @Override
    public void load() {
        // Only the first placement ID is ever used; an empty array fails with error code 15.
        if (adPlacement.getPlacementIds().length <= 0) {
            AcbLog.error("Facebook Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        // When AdChecker rejects the placement's config map the load fails with code 14 without
        // touching the SDK.
        if (!AdChecker.canLoad(this.context, adPlacement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }
        // The SDK object is created and loaded on the main thread, so any failure inside is
        // reported asynchronously after load() has already returned.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {

            public void run() {
                try {
                    ContextWrapper adContextWrapper = new ContextWrapper(context);
                    nativeBannerAd = new NativeBannerAd(adContextWrapper, adPlacement.getPlacementIds()[0]);
                    nativeBannerAd.setAdListener(new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                            FirebasePerfTracer.endTrace(requestId);
                            // The error carries the SDK's message text together with the vendor
                            // label.
                            notifyLoadFailed(AdErrorFactory.create("Facebook Native", adError.getErrorMessage()));
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }

                        @Override
                        public void onAdLoaded(final Ad ad) {
                            FirebasePerfTracer.endTrace(requestId);
                            // Result handling is posted to the main handler so the wrap and
                            // notifyLoaded run on the main thread.
                            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AcbLog.isDebugging()) {
                                        AcbLog.info("FacebooknativeBannerAdapter", "onAdLoaded(), ad = " + ad);
                                    }

                                    // Reports error code 20 instead of wrapping when either the
                                    // delivered ad or the stored SDK object is null.
                                    if (ad == null || nativeBannerAd == null) {
                                        AcbLog.info("FacebooknativeBannerAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                                        notifyLoadFailed(AdErrorFactory.create(20));
                                        return;
                                    }

                                    AcbLog.info("FacebooknativeBannerAdapter", "onAdLoaded(), Load Success, Facebook!");
                                    // This constructor replaces the listener above with the ad's
                                    // own impression and click listener.
                                    FacebookNativeBannerAd bannerAd = new FacebookNativeBannerAd(context, adPlacement, nativeBannerAd);
                                    List<AcbAd> list = new ArrayList<AcbAd>();
                                    list.add(bannerAd);
                                    // Clearing the field transfers ownership: destroy() will not
                                    // destroy an ad already handed out, whose cleanup is done by
                                    // FacebookNativeBannerAd.release.
                                    nativeBannerAd = null;
                                    notifyLoaded(list);
                                }
                            });
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }
                    });
                    // Load start and trace are recorded just before loadAd so the measured time
                    // covers the network request.
                    markLoadStart();
                    requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBNATIVEBANNER");
                    nativeBannerAd.loadAd();
                } catch (Exception e) {
                    // Any exception while building or loading becomes error code 9 with the full
                    // stack trace in the message.
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }

        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleanup runs on the main thread and only affects an SDK object still owned by the
        // adapter, meaning one not yet delivered.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (nativeBannerAd != null) {
                    nativeBannerAd.destroy();
                }
            }
        });
    }
}
