/*
 * Caches native-ad placement configs by name, built lazily from the remote "nativeAds" config.
 * getPlacement and refreshAll synchronize on the cache, so lookups and refreshes do not
 * interleave. refreshAll rebuilds every cached entry from the current config, drops the entries
 * that no longer produce a placement, and then updates the loaders.
 */
package net.vallara.ads.nativead;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.loader.AdCacheBase;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.ads.base.config.RemoteConfig;

public class NativeAdCache extends AdCacheBase {

    private HashMap<String, AcbPlacementConfig> ads = new HashMap<String, AcbPlacementConfig>();


    protected AdLoader getLoader(Context ctx, String placementName) {
        return obtainLoader(ctx, getPlacement(placementName));
    }

    protected synchronized void refreshAll() {
        // Removal goes through the iterator, and put only replaces values of existing keys, so the
        // traversal does not throw ConcurrentModificationException.
        Iterator<Map.Entry<String, AcbPlacementConfig>> iterator = ads.entrySet().iterator();
        while (iterator.hasNext()) {
            String placement = iterator.next().getKey();
            AcbPlacementConfig adPlacement = AcbPlacementConfig.create("nativead", placement, RemoteConfig.getMap("nativeAds", placement));
            if (adPlacement != null) {
                ads.put(placement, adPlacement);
            } else {
                iterator.remove();
            }

        }


        updateLoaders();


    }

    @Override
    protected boolean shouldPreload(String placementName) {

        // Preloading happens only when the strategy is "session" or "app", in any case. A missing
        // value falls back to the empty string and gives false.
        String prefetchString = RemoteConfig.getString("", "nativeAds", placementName, "preload", "strategy");
        if ("session".equalsIgnoreCase(prefetchString)) {
            return true;
        }
        if ("app".equalsIgnoreCase(prefetchString)) {
            return true;
        }

        return false;
    }

    @Override
    protected synchronized AcbPlacementConfig getPlacement(String placementName) {
        if (placementName == null) {
            return null;
        }
        // A null result from create is not cached, so an unconfigured name is retried on each
        // call.
        if (ads.get(placementName) != null) {
            return ads.get(placementName);
        }

        AcbPlacementConfig placement = AcbPlacementConfig.create("nativead", placementName, RemoteConfig.getMap("nativeAds", placementName));
        if (placement != null) {
            ads.put(placementName, placement);
        }
        return placement;
    }
}
