/*
 * Starts the Google Mobile Ads SDK once, keeps its mute and volume state in step with the app, and
 * wires DFP bidding sub-adapters to a parent DFP adapter. initialize posts setup to the given
 * handler. That setup takes the app id from the first remote-config entry that has one, calls
 * MobileAds.initialize under a performance trace, marks the helper initialized and applies the
 * stored mute state. On a Huawei device without GDPR consent, setup is skipped and isAvailable
 * still reports true. attachBiddingAdapters builds one DFP adapter per configured bidding entry
 * and routes each one's load result to the parent's deliver or fail method.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.DfpBannerAdapter.DfpBannerAdapter;
import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAdapter;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.MapUtils;

public class GoogleAdapterHelper {
    /**
     * True after a successful MobileAds start, or when no app id is configured. It stays false if
     * the start threw, so a later initialize call retries.
     */
    private static volatile boolean initialized;
    /**
     * Whether MobileAds itself was initialized; without an app id, or on a Huawei device without
     * consent, it is not, and it takes no mute or volume call.
     */
    private static volatile boolean mobileAdsInitialized;
    /**
     * Starts muted. The value is kept even before the SDK starts, so initialization can apply it.
     */
    private static volatile boolean muted = true;

    // 只有在未通过授权判断成功前，禁用huawei设备上的admob
    // 判断授权成功后，保持admob可用
    public static final boolean huaweiDevice = "Huawei".equalsIgnoreCase(Build.BRAND)
            || !"Google".equalsIgnoreCase(Build.BRAND) && "Huawei".equalsIgnoreCase(Build.MANUFACTURER);

    /**
     * When the helper is already initialized, or on a Huawei device without consent, runnable runs
     * synchronously on the caller's thread. Otherwise it is posted back to the calling thread
     * after the queued setup.
     */
    public static synchronized void initialize(final Application application, final Runnable runnable, Handler handler) {

        if (initialized || (!AcbUserConfig.getInstance().isGdprConsentGranted() && huaweiDevice)) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Bound to the calling thread's Looper, so the runnable is delivered there and not on the
        // thread behind handler.
        final Handler mainHandler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Several calls made before setup completes each queue a task; this check makes
                // the later tasks only deliver their runnable.
                if (initialized) {
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                    return;
                }
                // Config keys are tried in order: native, banner, interstitial, rewarded video.
                // The first non-empty id wins, so a banner id is used only when no native id is
                // set.
                String appId = RemoteConfig.getString("", new String[]{"adAdapter", "admobnative", "appid"});
                if (TextUtils.isEmpty(appId)) {
                    appId = RemoteConfig.getString("", new String[]{"adAdapter", "admobbanner", "appid"});
                }
                if (TextUtils.isEmpty(appId)) {
                    appId = RemoteConfig.getString("", new String[]{"adAdapter", "admobinterstitial", "appid"});
                }
                if (TextUtils.isEmpty(appId)) {
                    appId = RemoteConfig.getString("", new String[]{"adAdapter", "admobrewardedvideo", "appid"});
                }

                if (!TextUtils.isEmpty(appId)) {
                    try {
                        AcbLog.debug("GoogleAdCommon", "MobileAds initialize");

                        long time = System.currentTimeMillis();

                        String traceId = FirebasePerfTracer.startTrace(
                                "adapter_init",
                                "vendor", "GOOGLE");
                        try {
                            MobileAds.initialize(application.getApplicationContext(), appId);
                        } finally {
                            FirebasePerfTracer.endTrace(traceId);
                        }
                        AcbLog.debug("GoogleAdCommon", "initialize use time:" + (System.currentTimeMillis() - time));
                        // The mute state is applied after initialization so a setMuted call made
                        // earlier still takes effect; under the lock setMuted takes, so a call made
                        // meanwhile is applied after it, not overwritten by a stale value.
                        synchronized (GoogleAdapterHelper.class) {
                            initialized = true;
                            mobileAdsInitialized = true;
                            MobileAds.setAppMuted(muted);
                            MobileAds.setAppVolume(muted ? 0f : 1f);
                        }
                    } catch (Throwable e) {
                        // just in case of any exception
                        AcbLog.error("GoogleAdCommon", "init exception:  " + Log.getStackTraceString(e));
                    }
                } else {
                    // With no app id anywhere, the helper is marked initialized without starting
                    // MobileAds. mobileAdsInitialized stays false, so setMuted only stores its
                    // value.
                    initialized = true;
                }
                // Reached after a success, after a caught failure and when no id is configured.
                if (runnable != null) {
                    mainHandler.post(runnable);
                }



            }
        });
    }


    /**
     * Preconditions: vendor is a DfpInterstitialAdapter or can be cast to DfpBannerAdapter; each
     * biddingIds entry is a Map whose ids value is a modifiable List; and config has at least one
     * placement id. If any of these fails, a cast, null or index exception follows. The bidding
     * entry maps are changed in place.
     */
    public static void attachBiddingAdapters(Context context, AdPlacementConfig config, final AdVendorAdapter vendor) {
        final List<AdVendorAdapter> biddingAdapters = new ArrayList<>();
        List biddingPlacements = MapUtils.getList(config.getConfigMap(), "biddingIds");

        // With no bidding entries, the parent still receives an empty sub-adapter list below.
        if (biddingPlacements != null && biddingPlacements.size() > 0) {
            for (int i = 0; i < biddingPlacements.size(); i++) {
                Map map = (Map) biddingPlacements.get(i);
                // The entry map itself is changed: its biddingIds is overwritten with DFP, and the
                // parent's first placement id is appended to its ids list before a config is built
                // from it.
                map.put("biddingIds", "DFP");
                ((List) map.get("ids")).add(config.getPlacementIds()[0]);
                // The sub-config keeps the parent's placement name and ad size.
                AdPlacementConfig adPlacementConfig = new AdPlacementConfig(map, config.getPlacementName(), config.getAdSize());
                AdVendorAdapter dfpbidderAdapter = AdVendorAdapter.create(context, adPlacementConfig);
                if (dfpbidderAdapter != null) {
                    dfpbidderAdapter.setLoadListener(new AdVendorAdapter.LoadListener() {
                        @Override
                        public void onLoadFinished(AdVendorAdapter vendorAdapter, List<AcbAd> ads, AdError2 error) {
                            // Ads count as delivered only when the list is non-empty and no error
                            // came with it; any other result is passed to the parent as a failure.
                            if (ads != null && !ads.isEmpty() && error == null) {
                                if (vendor instanceof DfpInterstitialAdapter) {
                                    ((DfpInterstitialAdapter) vendor).deliverAds(ads);
                                } else {
                                    ((DfpBannerAdapter) vendor).deliverAds(ads);
                                }
                            } else {
                                if (error == null) {
                                    // A null or empty result that carries no error becomes the
                                    // factory error with code 20, so the parent never gets a null
                                    // error.
                                    error = AdErrorFactory.create(20);
                                }
                                if (vendor instanceof DfpInterstitialAdapter) {
                                    ((DfpInterstitialAdapter) vendor).forwardResult(error);
                                } else {
                                    ((DfpBannerAdapter) vendor).failWith(error);
                                }
                            }

                        }
                    });

                    biddingAdapters.add(dfpbidderAdapter);
                } else {
                    // An adapter that cannot be created is only logged and left out, so the parent
                    // may get fewer sub-adapters than there are entries.
                    AcbLog.debug("GoogleAdCommon",  adPlacementConfig.getDescription()+ " create failed!");
                }
            }
        }
        // The list is handed over after the loop, so it holds only the created adapters, in config
        // order.
        if (vendor instanceof DfpInterstitialAdapter) {
            ((DfpInterstitialAdapter)vendor).setSubAdapters(biddingAdapters);
            AcbLog.debug("GoogleAdCommon", "hasBidVendorAdapter: " + ((DfpInterstitialAdapter)vendor).hasSubAdapters());
        } else {
            ((DfpBannerAdapter)vendor).setSubAdapters(biddingAdapters);
            AcbLog.debug("GoogleAdCommon", "hasBidVendorAdapter: " + ((DfpBannerAdapter)vendor).hasSubAdapters());
        }
    }

    public static synchronized void setMuted(boolean isMuted) {
        // The SDK is updated only when MobileAds was initialized and the state actually changes,
        // but the value is always stored so initialization can apply it later.
        if (mobileAdsInitialized && muted != isMuted) {
            AcbLog.debug("GoogleAdCommon", "is muted" + isMuted);
            MobileAds.setAppVolume(isMuted ? 0f : 1f);
            MobileAds.setAppMuted(isMuted);
        }
        muted = isMuted;
    }

    /**
     * True when setup has finished, or when setup is skipped on a Huawei device without consent; a
     * MobileAds start that threw leaves it false.
     */
    public static synchronized boolean isAvailable() {
        return (!AcbUserConfig.getInstance().isGdprConsentGranted() && huaweiDevice) || initialized;
    }
}
