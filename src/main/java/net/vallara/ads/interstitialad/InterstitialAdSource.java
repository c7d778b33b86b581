/*
 * Caches one ExpressInterstitialPlacement per source name, built from the interstitialAds section
 * of remote config, and supplies them to the AdCacheBase loader machinery.
 */
package net.vallara.ads.interstitialad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.loader.AdCacheBase;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AcbPlacementConfig;

public class InterstitialAdSource extends AdCacheBase {
    private HashMap<String, ExpressInterstitialPlacement> configs = new HashMap<String, ExpressInterstitialPlacement>();

    /**
     * Rebuilds each cached placement from current remote config, drops any whose config is now
     * empty, then refreshes the loaders.
     */
    protected synchronized void reloadConfigs() {
        Iterator<Map.Entry<String, ExpressInterstitialPlacement>> it = configs.entrySet().iterator();
        while (it.hasNext()) {
            String sourceName = it.next().getKey();
            ExpressInterstitialPlacement expressInterstitial = ExpressInterstitialPlacement.create("interstitialad", sourceName,
                    RemoteConfig.getMap(new String[]{"interstitialAds", sourceName}));
            if (expressInterstitial != null) {
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so the iterator stays valid; removal goes through it.remove().
                configs.put(sourceName, expressInterstitial);
            } else {
                it.remove();
            }
        }
        updateLoaders();
    }

    @Override
    protected boolean shouldPreload(String placementName) {
        // Only a preload strategy of session or app, in any letter case, enables preloading; a
        // missing value reads as the empty default and disables it.
        String cacheType = RemoteConfig.getString("", new String[]{"interstitialAds", placementName, "preload", "strategy"});

        if ("session".equalsIgnoreCase(cacheType)) {
            return true;
        }
        if ("app".equalsIgnoreCase(cacheType)) {
            return true;
        }
        return false;
    }

    protected AdLoader createLoader(Context context, String sourceName) {
        return obtainLoader(context, getPlacement(sourceName));
    }

    @Override
    protected synchronized AcbPlacementConfig getPlacement(String sourceName) {
        if (sourceName == null) {
            return null;
        }
        if (configs.get(sourceName) != null) {
            return configs.get(sourceName);
        }

        ExpressInterstitialPlacement expressInterstitial = ExpressInterstitialPlacement.create("interstitialad", sourceName,
                RemoteConfig.getMap(new String[]{"interstitialAds", sourceName}));
        // Only non-null placements are cached, so a source with empty config is looked up in
        // remote config again on every call.
        if (expressInterstitial != null) {
            configs.put(sourceName, expressInterstitial);
        }
        return expressInterstitial;
    }

}
