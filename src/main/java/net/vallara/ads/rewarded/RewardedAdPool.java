/*
 * Caches one RewardedPlacement per placement name, built from the "rewardedAds"/name section of
 * remote config. These are handed to the base class, which turns them into loaders. Preloading is
 * decided per name by a strategy setting. refreshPlacements rebuilds every cached placement after
 * a config change.
 */
package net.vallara.ads.rewarded;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.loader.AdCacheBase;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AcbPlacementConfig;

/**
 * 激励广告池类
 */
public class RewardedAdPool extends AdCacheBase {

    private HashMap<String, RewardedPlacement> placementMap;

    public RewardedAdPool() {
        super();
        placementMap = new HashMap<>();
    }

    @Override
    protected boolean shouldPreload(String placementName) {
        // Case-insensitive. Only "session" or "app" turn preloading on, and a missing or other
        // strategy turns it off.
        String strategy = RemoteConfig.getString("", "rewardedAds", placementName, "preload", "strategy");
        return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
    }

    protected AdLoader createLoader(Context ctx, String key) {
        return obtainLoader(ctx, getPlacement(key));
    }

    @Override
    protected AcbPlacementConfig getPlacement(String key) {
        if (key == null) {
            return null;
        }
        // Uses the same monitor as the synchronized refreshPlacements, so a lookup never sees the
        // map in the middle of a refresh.
        synchronized (this) {
            if (placementMap.get(key) != null) {
                return placementMap.get(key);
            } else {
                RewardedPlacement placement = RewardedPlacement.create("rewardedvideoad", key, RemoteConfig.getMap("rewardedAds", key));
                // A placement with no config is not cached, so the next call for that key tries
                // again.
                if (placement != null) {
                    placementMap.put(key, placement);
                }
                return placement;
            }
        }
    }

    protected synchronized void refreshPlacements() {
        Iterator<Map.Entry<String, RewardedPlacement>> iter = placementMap.entrySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next().getKey();
            RewardedPlacement placement = RewardedPlacement.create("rewardedvideoad", key, RemoteConfig.getMap("rewardedAds", key));
            if (placement != null) {
                // Replacing the value of an existing key does not change the map's structure, so
                // the iterator stays valid. Removal goes through iter.remove for the same reason.
                placementMap.put(key, placement);
            } else {
                iter.remove();
            }
        }
        // Loaders are updated only after the map holds the refreshed placements.
        updateLoaders();
    }
}
