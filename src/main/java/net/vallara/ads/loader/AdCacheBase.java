package net.vallara.ads.loader;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.common.util.AcbContext;

/**
 * The loaders of one ad format, one per placement name, built from the format's placement
 * configs.
 */
public abstract class AdCacheBase {
    /**
     * Keyed by placement name. obtainLoader and updateLoaders read and change it only while
     * holding this object's lock.
     */
    private final Map<String, AdLoader> loaders = new HashMap<>();

    protected abstract AcbPlacementConfig getPlacement(String placementName);

    /**
     * By default nothing is preloaded; subclasses decide per placement.
     */
    protected boolean shouldPreload(String placementName) {
        return false;
    }

    /**
     * Null for a placement without config.
     */
    protected synchronized AdLoader obtainLoader(Context context, AcbPlacementConfig placement) {
        if (placement == null) {
            return null;
        }
        // A second call for the same name returns the existing loader and ignores the config and
        // context passed in now. Only updateLoaders changes a loader's config.
        AdLoader loader = loaders.get(placement.getPlacementName());
        if (loader == null) {
            loader = new AdLoader(context, placement);
            loaders.put(placement.getPlacementName(), loader);
        }
        return loader;
    }

    /**
     * Preloads the placements whose config asks for it.
     */
    public void preloadPlacements(String[] placementNames) {
        Context context = AcbContext.getApplication();
        for (String name : placementNames) {
            if (shouldPreload(name)) {
                AdLoader loader = obtainLoader(context, getPlacement(name));
                if (loader != null) {
                    // Count 1 starts a load only when the pool holds no valid ad.
                    loader.load(context, 1);
                }
            }
        }
    }

    /**
     * Hands each loader its placement's new config; loaders of placements gone from the config are
     * dropped.
     */
    protected synchronized void updateLoaders() {
        for (Iterator<Map.Entry<String, AdLoader>> it = loaders.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, AdLoader> entry = it.next();
            // getPlacement runs while this object's lock is held.
            AcbPlacementConfig placement = getPlacement(entry.getKey());
            if (placement == null) {
                it.remove();
            } else {
                entry.getValue().updateConfig(placement);
            }
        }
    }
}
