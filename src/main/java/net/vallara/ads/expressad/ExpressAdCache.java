/*
 * Keeps a per-placement cache of express-ad configurations built from the "expressAds" section of
 * remote config, and hands them to the base cache to obtain loaders. getPlacement builds and
 * stores a config the first time a placement is asked for. refreshConfigs rebuilds every stored
 * entry from current remote values, drops those whose map is now null or empty, then calls
 * updateLoaders. Both methods are synchronized on the cache, so the map is never iterated and
 * filled at the same time, and preloading is decided per placement from a strategy string.
 */
package net.vallara.ads.expressad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.loader.AdCacheBase;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AcbPlacementConfig;

public class ExpressAdCache extends AdCacheBase {
    /**
     * Keyed by placement id and holds only non-null configs, because both writers either skip or
     * remove null results.
     */
    private HashMap<String, ExpressAdConfig> expressAdConfigs = new HashMap<>();

    /**
     * Resolves the placement through getPlacement, which may read remote config and fill the
     * cache; a null id gives a null placement that is passed on to obtainLoader.
     */
    AdLoader getAd(Context context, String placementId) {
        return obtainLoader(context, getPlacement(placementId));
    }

    protected synchronized void refreshConfigs() {
        Iterator<Map.Entry<String, ExpressAdConfig>> iterator;
        for (iterator = this.expressAdConfigs.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ExpressAdConfig> entity = iterator.next();
            ExpressAdConfig expressAdConfig = ExpressAdConfig.create("expressad", entity.getKey(), RemoteConfig.getMap(new String[]{"expressAds", entity.getKey()}));
            if (expressAdConfig != null) {
                // Putting a new value under a key that already exists does not change the
                // HashMap's structure, so the iterator stays valid here.
                expressAdConfigs.put(entity.getKey(), expressAdConfig);
            } else {
                // Removal has to go through the iterator; removing from the map directly during
                // the loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        // Runs only after every entry has been rebuilt or dropped.
        updateLoaders();
    }

    @Override
    protected boolean shouldPreload(String placementId) {
        String strategy = RemoteConfig.getString("", new String[]{"expressAds", placementId, "preload", "strategy"});
        // Both "session" and "app" enable preloading, compared case-insensitively; the empty
        // default or any other value disables it, e.g. "App" gives true and "none" gives false.
        if ("session".equalsIgnoreCase(strategy)) {
            return true;
        }
        if ("app".equalsIgnoreCase(strategy)) {
            return true;
        }
        return false;
    }

    @Override
    protected synchronized AcbPlacementConfig getPlacement(String placementId) {
        if (placementId == null) {
            return null;
        }
        if (expressAdConfigs.get(placementId) != null) {
            return expressAdConfigs.get(placementId);
        }
        // On a cache miss the config is built from the remote map, and the manager is told about
        // it even when it is null; only non-null results are cached, so an unknown placement is
        // looked up again on every call.
        ExpressAdConfig expressAdConfig = ExpressAdConfig.create("expressad", placementId, RemoteConfig.getMap(new String[]{"expressAds", placementId}));
        ExpressAdManager.getInstance().updateConfig(expressAdConfig);
        if (expressAdConfig != null) {
            expressAdConfigs.put(placementId, expressAdConfig);
        }
        return expressAdConfig;
    }
}
