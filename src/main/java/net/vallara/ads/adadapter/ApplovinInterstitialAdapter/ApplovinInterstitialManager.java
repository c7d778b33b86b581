/*
 * Process-wide singleton that owns one AppLovin interstitial dialog and per-zone load state.
 * onInitialize waits for AppLovinAdapterHelper, builds the dialog with click, display and hide
 * listeners that report by the ad's zone id, then signals init success or failure. onRequestAd
 * checks AdChecker, starts a perf trace and asks the SDK ad service for the next ad in the zone.
 * The zone's cached listener stores a received ad in loadedAds and notifies by zone. onShowAd
 * renders that stored ad through the dialog, and onReleaseAd forgets it.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import android.app.Application;
import android.os.Handler;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.adadapter.AppLovinAdapterHelper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinInterstitialManager extends AdVendorManager {

    /**
     * One dialog is shared by all zones. It is only assigned once the helper reports that init
     * succeeded.
     */
    private AppLovinInterstitialAdDialog adDialog;
    /**
     * One listener per zone id, built lazily and reused for every later request on that zone.
     */
    private Map<String, AppLovinAdLoadListener> loadListeners = new HashMap<>();
    /**
     * Newest received ad per zone. It is put on load success, read on show and removed on release.
     */
    private Map<String, AppLovinAd> loadedAds = new HashMap<>();
    private static ApplovinInterstitialManager instance;
    /**
     * Trace id of the latest onRequestAd call; both load callbacks end this one trace, whichever
     * zone they belong to.
     */
    private String requestId;

    protected ApplovinInterstitialManager() {
    }

    public static ApplovinInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinInterstitialManager.class) {
                if (instance == null) {
                    instance = new ApplovinInterstitialManager();
                }
            }
        }
        return instance;
    }

    /**
     * The failure callback receives only an error code, so the zoneId captured here is what routes
     * both outcomes to the right zone.
     */
    private AppLovinAdLoadListener getLoadListener(final String zoneId) {
        AppLovinAdLoadListener listener = loadListeners.get(zoneId);
        if (listener == null) {
            listener = new AppLovinAdLoadListener() {
                @Override
                public void adReceived(final AppLovinAd appLovinAd) {
                    if (AcbLog.isDebugging()) {
                        AcbLog.debug("AcbApplovinInterstitialManager", "adReceived(), appLovinAd = " + appLovinAd);
                    }
                    // A null ad is reported as failure with error 20, and loadedAds is left
                    // unchanged.
                    if (appLovinAd == null) {
                        AcbLog.debug("AcbApplovinInterstitialManager", "adReceived(), Load Success, But The ad is Null, Return!");
                        notifyAdLoadFailed(zoneId, AdErrorFactory.create(20));
                        return;
                    }
                    AcbLog.debug("AcbApplovinInterstitialManager", "adReceived(), Load Success, AppLovinAd!");
                    FirebasePerfTracer.endTrace(requestId);
                    // This overwrites any earlier ad stored for this zone, so only the newest one
                    // can be shown.
                    loadedAds.put(zoneId, appLovinAd);
                    notifyAdLoaded(zoneId);

                }

                @Override
                public void failedToReceiveAd(final int errorCode) {
                    FirebasePerfTracer.endTrace(requestId);
                    // AppLovinAdapterHelper.describeError turns the SDK's numeric code into the
                    // error text.
                    notifyAdLoadFailed(zoneId, AdErrorFactory.create("ApplovinInterstitial", AppLovinAdapterHelper.describeError(errorCode)));
                }
            };
            loadListeners.put(zoneId, listener);
        }
        return listener;
    }

    @Override
    protected void onInitialize(final Application application, final Handler handler, final Runnable runnable) {

        // The helper calls back when its own init finishes. The dialog and its listeners are built
        // only if it reports success; otherwise init failure is signalled with the same handler
        // and runnable.
        AppLovinAdapterHelper.initialize(application, new Runnable() {
            @Override
            public void run() {
                if (AppLovinAdapterHelper.isInitialized()) {
                    adDialog = AppLovinInterstitialAd.create(
                            AppLovinSdk.getInstance(application), application);
                    adDialog.setAdClickListener(new AppLovinAdClickListener() {
                        @Override
                        public void adClicked(AppLovinAd appLovinAd) {
                            // Click, display and hide events are keyed by the shown ad's zone id,
                            // not by the instance that asked to show it.
                            notifyAdClicked(appLovinAd.getZoneId());
                        }
                    });

                    adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            AcbLog.verbose("AppLovinAd is showed");
                            notifyAdDisplayed(appLovinAd.getZoneId());
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            AcbLog.verbose("AppLovinAd is Hidden");
                            notifyAdClosed(appLovinAd.getZoneId());
                        }
                    });
                    notifyInitSucceeded(handler, runnable);
                } else {
                    notifyInitFailed(handler, runnable);
                }

            }
        }, handler);
    }

    @Override
    protected void onShowAd(String zoneId, AdVendorManager.AdInstance ad) {
        // If no ad is stored for the zone, for example before a load finishes or after release,
        // the call does nothing.
        AppLovinAd appLovinAd = loadedAds.get(zoneId);
        if (appLovinAd != null) {
            // The instance's mute flag is written into the global SDK settings just before
            // rendering, so it applies to this show. The cast expects the instance to extend
            // AcbAd, as ApplovinInterstitialAd does.
            AppLovinSdk.getInstance(AcbContext.getApplication()).getSettings().setMuted(((AcbAd)ad).isMuted());
            adDialog.showAndRender(loadedAds.get(zoneId), zoneId);
        }
    }

    @Override
    protected void onReleaseAd(String zoneId, AdVendorManager.AdInstance ad) {
        // Only the cached ad is dropped; the zone's listener stays in loadListeners and is reused
        // by the next request.
        loadedAds.remove(zoneId);
    }

    @Override
    protected void onCancelRequest(String zoneId, AdVendorManager.AdapterCallback adapter) {

    }

    @Override
    protected void onRequestAd(String zoneId, AdapterCallback adapter) {
        // The cast expects the callback to be an ApplovinInterstitialAdapter, which is what that
        // adapter's onLoad passes.
        AdPlacement adPlacement = ((ApplovinInterstitialAdapter) adapter).getPlacement();
        // AdChecker decides from the placement's config map whether loading is allowed. A refusal
        // is reported as error 14 without contacting the SDK.
        if (AdChecker.canLoad(AcbContext.getApplication(), adPlacement.getConfigMap())) {
            AppLovinAdService adService = AppLovinSdk.getInstance(AcbContext.getApplication()).getAdService();
            // Any exception from markLoadStart is swallowed, so the SDK request still goes out.
            try{
                ((AdVendorAdapter)adapter).markLoadStart();
            }catch (Throwable e){
                //nothing
            }
            requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "APPLOVININTERSTITIAL");
            // The zone's shared listener receives the result and updates loadedAds before
            // notifying.
            adService.loadNextAdForZoneId(zoneId, getLoadListener(zoneId));

        } else {
            notifyAdLoadFailed(zoneId, AdErrorFactory.create(14));
        }
    }
}
