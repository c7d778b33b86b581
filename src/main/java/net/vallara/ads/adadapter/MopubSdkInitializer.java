/*
 * Starts the MoPub SDK once per process, builds bidding sub-adapters under a MoPub parent adapter,
 * and pushes the user's GDPR choice into MoPub. initSdk takes the app id from remote config and
 * runs the SDK init on the given background handler. The init listener later sets the static
 * flags, syncs consent and broadcasts a local finish action. The caller's runnable is always run
 * or posted, whether init was skipped, started or threw. loadBidding and updateGdprConsent are
 * separate entry points. updateGdprConsent works only after the SDK reports itself initialized.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.AcbUserConfig;
import net.vallara.ads.adadapter.MopubBannerAdapter.MopubBannerAdapter;
import net.vallara.ads.adadapter.MopubInterstitialAdapter.MopubInterstitialAdapter;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.broadcast.LocalBroadcaster;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.common.util.ThreadManager;

public class MopubSdkInitializer {
    /**
     * Becomes true after MoPub.initializeSdk returns and false again when the finish callback
     * runs. Together with isInitialized it stops a second init from starting.
     */
    private static boolean isInitializing = false;
    private static boolean isInitialized = false;

    /**
     * synchronized only covers the flag check and the posting, because the init itself runs later
     * on backgroundHandler.
     */
    public synchronized static void initSdk(final Application application, final Runnable runnable, Handler backgroundHandler) {
        // When already initialized, the runnable runs right away on the calling thread instead of
        // being posted.
        if (isInitialized) {
            if (null != runnable) {
                runnable.run();
            }
            return;
        }

        // Keys are tried in order: native, banner, then interstitial. For example, an empty native
        // id with a banner id set uses the banner id.
        String appId = RemoteConfig.getString("", new String[]{"adAdapter", "mopubnative", "appid"});
        if (TextUtils.isEmpty(appId)) {
            appId = RemoteConfig.getString("", new String[]{"adAdapter", "mopubbanner", "appid"});
        }
        if (TextUtils.isEmpty(appId)) {
            appId = RemoteConfig.getString("", new String[]{"adAdapter", "mopubinterstitial", "appid"});
        }
        // If none of the three keys has an id, nothing is initialized, but the runnable still runs
        // so callers are not left waiting.
        if (TextUtils.isEmpty(appId)) {
            if (null != runnable) {
                runnable.run();
            }
            return;
        }
        final String realAppId = appId;

        final SdkInitializationListener listener = new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Consent is synced only once MoPub reports finished, because updateGdprConsent
                // does nothing before MoPub.isSdkInitialized() is true.
                MopubSdkInitializer.updateGdprConsent(AcbUserConfig.getInstance().isGdprConsentGranted());
                isInitialized = true;
                isInitializing = false;
                LocalBroadcaster.send("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH");
            }
        };
        // new Handler() binds to the calling thread's Looper, so the runnable is posted back
        // there. A calling thread without a Looper makes this constructor throw.
        final Handler handler = new Handler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flags are checked again on the background thread, because several
                    // initSdk calls can queue runnables before the first init finishes.
                    if (!isInitialized && !isInitializing) {
                        AcbLog.debug("MopubAdCommon", "initialize");
                        final String tracerKey = FirebasePerfTracer.startTrace("adapter_init", "vendor", "MOPUB");
                        try {
                            SdkConfiguration configuration = new SdkConfiguration.Builder(realAppId).build();
                            MoPub.initializeSdk(application.getApplicationContext(), configuration, listener);
                        } finally {
                            FirebasePerfTracer.endTrace(tracerKey);
                        }
                        isInitializing = true;
                    }
                } catch (Throwable throwable) {
                    // A failure is only logged. If it happens before isInitializing is set, the
                    // flag stays false and a later initSdk can try again.
                    AcbLog.info("MopubAdCommon", "init exception:  " + Log.getStackTraceString(throwable));
                } finally {
                    // In a finally block, so the runnable is posted even after an exception.
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                }
            }
        });
    }

    /**
     * Each entry of the parent's "biddingIds" list becomes its own vendor adapter. That adapter's
     * load outcome is routed to the parent adapter, which is cast to the MoPub interstitial
     * adapter or else to the banner adapter.
     */
    public static void loadBidding(Context context, final AdPlacementConfig parentPlacementConfig, final AdVendorAdapter parentAdapter) {
        List<AdVendorAdapter> biddingAdapters = new ArrayList<>();
        List<Map> biddings = MapUtils.getList(parentPlacementConfig.getConfigMap(), "biddingIds");
        if (biddings != null && biddings.size() > 0) {
            AdPlacementConfig config;
            AdVendorAdapter adapter;
            for (int i = 0; i < biddings.size(); i++) {
                final Map biddingConfigDictionary = biddings.get(i);
                // The entry map is changed in place: its "biddingIds" value is overwritten with
                // "MOPUB", and its "ids" list may gain the parent's id.
                biddingConfigDictionary.put("biddingIds", "MOPUB");
                final List<String> ids = (List<String>) biddingConfigDictionary.get("ids");
                // The parent's first placement id is added only if absent, so repeated calls do
                // not duplicate it.
                if (!ids.contains(parentPlacementConfig.getPlacementIds()[0])) {
                    ids.add(parentPlacementConfig.getPlacementIds()[0]);
                }
                config = new AdPlacementConfig(biddingConfigDictionary, parentPlacementConfig.getPlacementName(), parentPlacementConfig.getAdSize());
                config.setPlacementName(parentPlacementConfig.getPlacementName());
                adapter = AdVendorAdapter.create(context, config);
                if (null != adapter) {
                    adapter.setLoadListener(new AdVendorAdapter.LoadListener() {
                        @Override
                        public void onLoadFinished(AdVendorAdapter adapter, List<AcbAd> result, AdError2 error) {
                            // Success requires a non-null result and a null error. Any other
                            // combination goes to onLoadFailed, whose error can itself be null
                            // when only the result was missing.
                            if (null != result && (error == null)) {
                                if (parentAdapter instanceof MopubInterstitialAdapter) {
                                    ((MopubInterstitialAdapter) parentAdapter).onAdsLoaded(result);
                                } else {
                                    ((MopubBannerAdapter) parentAdapter).onLoadSucceeded(result);
                                }
                            } else {
                                if (parentAdapter instanceof MopubInterstitialAdapter) {
                                    ((MopubInterstitialAdapter) parentAdapter).onLoadFailed(error);
                                } else {
                                    ((MopubBannerAdapter) parentAdapter).onLoadFailed(error);
                                }
                            }
                        }
                    });
                    // Only adapters that were created successfully are collected. Failed creations
                    // are only logged.
                    biddingAdapters.add(adapter);
                } else {
                    AcbLog.error("MopubAdCommon", config.getDescription() + " create failed!");
                }
            }
        }
        // The list is set even when empty, so a parent whose config has no bidding entries gets an
        // empty sub-adapter list.
        if (parentAdapter instanceof MopubInterstitialAdapter) {
            ((MopubInterstitialAdapter) parentAdapter).setSubAdapters(biddingAdapters);
            AcbLog.error("MopubAdCommon", "hasBidVendorAdapter: " + ((MopubInterstitialAdapter) parentAdapter).hasSubAdapters());
        } else {
            ((MopubBannerAdapter) parentAdapter).setSubAdapters(biddingAdapters);
            AcbLog.error("MopubAdCommon", "hasBidVendorAdapter: " + ((MopubBannerAdapter) parentAdapter).hasSubAdapters());
        }
    }

    /**
     * The work is posted to the main handler. Whether consent is granted is decided by
     * getGdprStatus() at the time the runnable runs.
     */
    public synchronized static void updateGdprConsent(final boolean isConsent) {
        Handler handler = ThreadManager.getInstance().getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Before init finishes this only logs. The init listener calls the method again
                // once MoPub is ready.
                if (MoPub.isSdkInitialized()) {
                    PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                    if (personalInfoManager != null) {
                        // gdprApplies() returns a Boolean, so it is null-checked before unboxing.
                        // A null result is handled the same as GDPR not applying.
                        if (personalInfoManager.gdprApplies() != null && personalInfoManager.gdprApplies()) {
                            final String tracerKey = FirebasePerfTracer.startTrace("adapter_init_gdpr", "vendor", "MOPUB");
                            try {
                                // A status of 1 grants consent. Any other status revokes it.
                                if (AcbUserConfig.getInstance().getGdprStatus() == 1) {
                                    personalInfoManager.grantConsent();
                                } else {
                                    personalInfoManager.revokeConsent();
                                }
                            } finally {
                                FirebasePerfTracer.endTrace(tracerKey);
                            }
                            if (AcbUserConfig.getInstance().getGdprStatus() == 1) {
                                personalInfoManager.grantConsent();
                            } else {
                                personalInfoManager.revokeConsent();
                            }
                        }
                        // Consent details are logged whether or not GDPR applies.
                        ConsentData consentData = personalInfoManager.getConsentData();
                        AcbLog.debug("MopubAdCommon", "Mopub is collect " + MoPub.canCollectPersonalInformation());
                        AcbLog.debug("MopubAdCommon", consentData.getCurrentPrivacyPolicyLink());
                        AcbLog.debug("MopubAdCommon", consentData.getCurrentVendorListLink());
                    } else {
                        AcbLog.debug("MopubAdCommon", "PersonalInfoManager is empty");
                    }
                } else {
                    AcbLog.debug("MopubAdCommon", "Mopub is not initialized!!!");
                }

            }
        });

    }

    public synchronized static boolean isInitialized() {
        return isInitialized;
    }
}
