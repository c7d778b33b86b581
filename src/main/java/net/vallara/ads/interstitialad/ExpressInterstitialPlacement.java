/*
 * Builds placement configuration for express interstitial ads from a remote config map, giving
 * each placement a fixed 320 by 480 size and each load entry an ad unit config made by
 * AdPlacementConfig.
 */
package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.ads.expressad.ExpressAdConfig.ExpressAdSizeConfig;

public class ExpressInterstitialPlacement extends AcbPlacementConfig {

    /**
     * The same 320x480 size that InterstitialAdManager.toInterstitialAds requires before it wraps
     * a banner as an interstitial.
     */
    private final int width = 320;
    private final int height = 480;

    protected ExpressInterstitialPlacement(String configName, String sourceName, Map<String, ?> config) {
        super(configName, sourceName, config);
    }

    public static ExpressInterstitialPlacement create(String configName, String sourceName, Map<String, ?> config) {
        // A null or empty map yields null, which InterstitialAdSource treats as no placement and
        // does not cache.
        if (config == null || config.size() == 0) {
            return null;
        } else {
            return new ExpressInterstitialPlacement(configName, sourceName, config);
        }
    }

    @Override
    protected PlacementConfig createPlacementConfig(String cacheKey, Map<String, ?> eachConfig) {
        return new ExpressAdSizeConfig(cacheKey, eachConfig, width, height);
    }

    @Override
    protected LoadConfig createLoadConfig(String key, Map<String, ?> eachConfig, PlacementConfig adConfig) {
        return new InterstitialLoadConfig(eachConfig, key, adConfig);
    }

    /**
     * Load entry whose ad units are built from the entry's own map, cache key and owning placement
     * config.
     */
    public class InterstitialLoadConfig extends LoadConfig {
        protected InterstitialLoadConfig(Map<String, ?> config, String cacheKey, PlacementConfig adConfig) {
            super(config, cacheKey, adConfig);
        }

        @Override
        protected AdPlacement createAdUnitConfig(Map<String, ?> config, String cacheKey, PlacementConfig adConfig) {
            return AdPlacementConfig.create(config, cacheKey, adConfig);
        }
    }
}
