/*
 * Placement config for rewarded ads. create returns null when the config map is null or empty, so
 * callers get no placement at all instead of an empty one.
 */
package net.vallara.ads.rewarded;

import java.util.Map;

import net.vallara.ads.loader.AcbPlacementConfig;

public class RewardedPlacement extends AcbPlacementConfig {

    protected RewardedPlacement(String type, String key, Map<String, ?> map) {
        super(type, key, map);
    }

    public static RewardedPlacement create(String type, String key, Map<String, ?> placementAdsConfig) {
        if (placementAdsConfig == null || placementAdsConfig.size() == 0) {
            return null;
        }
        return new RewardedPlacement(type, key, placementAdsConfig);
    }
}
