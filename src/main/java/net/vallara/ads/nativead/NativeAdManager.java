/*
 * Singleton entry point for native ads that delegates placement lookup and loading to one
 * NativeAdCache. init is idempotent and registers a remote-config listener that refreshes all
 * cached placements on the main thread. activatePlacements ensures init has run, preloads the
 * named placements and stores them in the remote config under CONFIG_PLACEMENTS. showNativeAd
 * checks its arguments and the user config, then asks the placement's loader for up to maxAdCount
 * ads.
 */
package net.vallara.ads.nativead;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import net.vallara.AcbUserConfig;
import net.vallara.common.AdType;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class NativeAdManager {


    /**
     * Created lazily in the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static NativeAdManager instance;
    private boolean initialized = false;

    private NativeAdCache adCache;

    private NativeAdManager() {
        adCache = new NativeAdCache();
    }

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public static void showNativeAd(int maxAdCount, String placementName) {

        // A non-positive count, or a null or empty name, is logged and ignored.
        if (maxAdCount <= 0 || TextUtils.isEmpty(placementName)) {
            AcbLog.error("Parameter is not legal");
            return;
        }

        if (!AcbUserConfig.getInstance().isAdAllowed(AdType.NATIVE, maxAdCount, placementName)) {
            return;
        }

        // A null loader means the placement has nothing to load, and the call ends quietly.
        AdLoader loader = getInstance().getAd(AcbContext.getApplication(), placementName);
        if (loader == null) {
            return;
        }
        loader.load(AcbContext.getApplication(), maxAdCount);
    }

    public AdLoader getAd(Context ctx, String placementName) {
        return adCache.getLoader(ctx, placementName);
    }


    public synchronized void init(Application context) {
        // The flag is set before the listener is added, so repeated calls never register a second
        // listener.
        if (initialized) {
            return;
        }
        AcbLog.info("AcbAdsInit", "AcbNativeAdManager  init ");
        initialized = true;

        RemoteConfig.addListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // Posting to the main handler runs the refresh on the main thread, whatever thread
                // the config change is reported on.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adCache.refreshAll();
                    }
                });
            }
        });

        AcbLog.info("AcbAdsInit", "AcbNativeAdManager  init  end");
    }

    public void activatePlacements(String... placements) {
        AcbLog.info("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess ");
        NativeAdManager.getInstance().init(AcbContext.getApplication());

        // A null or empty list only ensures that init has run.
        if (placements != null && placements.length > 0) {

            adCache.preloadPlacements(placements);

            RemoteConfig.putValue("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.info("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess end");
    }

    public AdLoader getStandbyAd() {
        // Standby ads use a fixed placement name.
        return getAd(AcbContext.getApplication(), "AcbAdsNativeStandby");
    }


}
