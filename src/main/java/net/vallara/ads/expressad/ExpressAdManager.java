/*
 * Manages express ads through one shared instance that owns a per-placement cache of ad loaders.
 * init runs once per process: it stores the application context, starts the theme manager and
 * subscribes to remote config changes so the cache refreshes its placement configs.
 * activePlacements calls init, then preloads the given placements and publishes their names to
 * remote config. The static preload checks its arguments and user permission before asking the
 * cache for a loader. registerTheme reads appContext, so it depends on init having run first.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import net.vallara.AcbUserConfig;
import net.vallara.common.AdType;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.expressad.remoteui.ThemeManager;
import net.vallara.goldeneye.config.ConfigChangeListener;

/**
 * Singleton manager for express ads
 */
public class ExpressAdManager {
    /**
     * Cache ad placement.
     */
    private ExpressAdCache placementManager;
    /**
     * For fetching remote theme.
     */
    private Context appContext;
    /**
     * Set on the first init call so later calls, even with another application, return at once.
     */
    private boolean initStarted = false;
    private static ExpressAdManager instance;
    /**
     * Set to true only by activePlacements with a non-empty list; nothing here resets it.
     */
    private boolean activated;

    private ExpressAdManager() {
        placementManager = new ExpressAdCache();
    }

    /**
     * Starts loading the given placement when its pool holds fewer than count ads.
     */
    public static void preload(int count, String placementId) {
        // A count below 1 and an empty placement id are rejected before any lookup.
        if (count <= 0 || TextUtils.isEmpty(placementId)) {
            AcbLog.log("Parameter is not legal");
            return;
        }
        // User configuration can block a count and placement pair, in which case nothing is loaded.
        if (!AcbUserConfig.getInstance().isAdAllowed(AdType.EXPRESS, count, placementId)) {
            return;
        }
        // A null loader from the cache ends the call with nothing loaded.
        AdLoader adLoader = ExpressAdManager.getInstance().getAdByPlacement(AcbContext.getApplication(), placementId);
        if (adLoader == null) {
            return;
        }
        adLoader.load(AcbContext.getApplication(), count);
    }


    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ExpressAdManager getInstance() {
        if (instance == null) {
            instance = new ExpressAdManager();
        }
        return instance;
    }

    AdLoader getAdByPlacement(Context context, String placement) {
        return placementManager.getAd(context, placement);
    }



    public synchronized void init(Application application) {
        if (initStarted) {
            return;
        }
        AcbLog.debug("AcbAdsInit", "AcbExpressAdManager  init");
        initStarted = true;
        appContext = application.getApplicationContext();
        ThemeManager.getInstance().init(appContext);
        RemoteConfig.addListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // Config change callbacks are reposted to the main handler, so refreshConfigs
                // always runs on the main thread.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        placementManager.refreshConfigs();
                    }
                });
            }
        });
        AcbLog.debug("AcbAdsInit", "AcbExpressAdManager  init  end ");
    }

    /**
     * Register theme info when a placement is active.
     */
    void updateConfig(ExpressAdConfig config) {
        registerTheme(config);
    }

    protected void registerTheme(AcbPlacementConfig placement) {
        if (placement != null) {
            // The cast assumes every placement passed in is an ExpressAdConfig, and the URL is
            // resolved with the context stored by init.
            String defaultConfigAdUrl = ((ExpressAdConfig)placement).getCustomUi().resolveUrl(appContext);
            ThemeManager.getInstance().registerThemeInfo(placement.getPlacementName(),
                    new ThemeManager.ThemeInfo(defaultConfigAdUrl));
        }
    }


    /**
     * Reset placements to cache.
     *
     * @param placements placements to cache.
     */
    public void activePlacements(String... placements) {
        AcbLog.debug("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess ");
        // Because init returns early after its first run, calling it on every activation adds no
        // repeated work.
        getInstance().init(AcbContext.getApplication());
        // A null or empty list skips the preload and leaves both the activated flag and remote
        // config unchanged.
        if (placements != null && placements.length > 0) {
            placementManager.preloadPlacements(placements);
            activated = true;
            // The active placement names are stored in remote config under the CONFIG_PLACEMENTS
            // key.
            RemoteConfig.putValue("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.debug("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess  end");
    }

    public boolean isActivated() {
        return activated;
    }
}
