package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.core.AdPlacement;
import net.vallara.ads.expressad.ExpressAdSizeConfig;

/**
 * Express interstitial placement, fixed at 320x480 to match the banner size that toInterstitialAds
 * accepts.
 */
public class ExpressInterstitialPlacement extends AdPlacement {

    private final int width = 320;
    private final int height = 480;

    protected ExpressInterstitialPlacement(String configName, String sourceName, Map<String, ?> config) {
        super(configName, sourceName, config);
    }

    /**
     * Returns null for missing or empty config, which callers read as "no such placement".
     */
    public static ExpressInterstitialPlacement create(String configName, String sourceName, Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        } else {
            return new ExpressInterstitialPlacement(configName, sourceName, config);
        }
    }

    @Override
    protected AdConfig createAdConfig(String cacheKey, Map<String, ?> eachConfig) {
        return new ExpressAdSizeConfig(cacheKey, eachConfig, width, height);
    }

    @Override
    protected Request createRequest(String key, Map<String, ?> eachConfig, AdConfig adConfig) {
        return new ExpressAdRequest(eachConfig, key, adConfig);
    }

    public class ExpressAdRequest extends Request {
        protected ExpressAdRequest(Map<String, ?> config, String cacheKey, AdConfig adConfig) {
            super(config, cacheKey, adConfig);
        }

        @Override
        protected AdAdapter createAdapter(Map<String, ?> config, String cacheKey, AdConfig adConfig) {
            return AdPlacementConfig.create(config, cacheKey, adConfig);
        }
    }
}
