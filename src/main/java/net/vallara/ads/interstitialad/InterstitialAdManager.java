/*
 * Process-wide entry point for interstitial ads: it hands out requests, resolves loaders through a
 * single InterstitialAdSource, and keeps registries of native UI styles and container view
 * factories. Both registries are two-level maps keyed by lowercased placement and UI names, with
 * "default" as the fallback key. Placement configs follow remote config changes only after init
 * has registered its listener, which reloads them on the main thread; activatePlacements calls
 * init itself before preloading. toInterstitialAds turns loaded ads of mixed kinds into
 * interstitial wrappers.
 */
package net.vallara.ads.interstitialad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.AcbUserConfig;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.ContainerView.ViewFactory;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeUiStyle;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.common.AdType;

public class InterstitialAdManager {

    /**
     * Created lazily by the synchronized getInstance; the constructor is private.
     */
    private static InterstitialAdManager instance;
    private boolean initialized = false;
    private Map<String, Map<String, NativeUiStyle>> nativeUiMap = new HashMap<>();
    private Map<String, Map<String, ViewFactory>> containerViewMap = new HashMap<>();
    private InterstitialAdSource adSource = new InterstitialAdSource();
    /**
     * Static time of the first init call; set only once, because init returns early on later
     * calls.
     */
    private static long initTimeMillis = 0;

    private InterstitialAdManager() {
    }

    public static InterstitialAdRequest createRequest(String placementName) {
        return new InterstitialAdRequest(placementName);
    }

    public synchronized static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * Rejects a count of zero or less and empty names, lets AcbUserConfig veto the placement, then
     * resolves the loader through the singleton and loads count ads. Nothing happens when no
     * loader is resolved.
     */
    public static void preload(int count, String placementName) {
        if (count <= 0 || TextUtils.isEmpty(placementName)) {
            AcbLog.error("Parameter is not legal");
            return;
        }
        if (!AcbUserConfig.getInstance().isAdAllowed(AdType.INTERSTITIAL, count, placementName)) {
            AcbLog.info("AcbInterstitialAdManager", "AcbInterstitialAdManager is pending");
            return;
        }
        AdLoader loader = InterstitialAdManager.getInstance().resolveSource(AcbContext.getApplication(), placementName);
        if (loader != null) {
            AcbLog.info("AcbInterstitialAdManager", "AcbInterstitialAdManager is Preload");
            loader.load(AcbContext.getApplication(), count);
        }
    }

    public AdLoader resolveSource(Context context, String placementName) {
        return adSource.createLoader(context, placementName);
    }

    /**
     * An unregistered placement falls back to the global "default"/"default" style. A registered
     * placement with an unknown uiName falls back only to that placement's own "default", which
     * may be null. For example, after registerNativeUi("Home", "Dark", s), findNativeUi("HOME",
     * "dark") returns s, but findNativeUi("home", "light") returns null unless home/default was
     * registered. A null name throws on toLowerCase.
     */
    public NativeUiStyle findNativeUi(String placementName, String uiName) {
        Map<String, NativeUiStyle> placementStyleMap = nativeUiMap.get(placementName.toLowerCase(Locale.ENGLISH));
        if (placementStyleMap == null) {
            if (nativeUiMap.get("default") != null) {
                return nativeUiMap.get("default").get("default");
            } else {
                return null;
            }
        }

        String key = placementStyleMap.get(uiName.toLowerCase(Locale.ENGLISH)) == null ? "default" : uiName.toLowerCase(Locale.ENGLISH);
        return placementStyleMap.get(key);
    }

    /**
     * Same lookup and fallback rules as findNativeUi, applied to the container view registry.
     */
    public ViewFactory findContainerView(String placementName, String uiName) {
        Map<String, ViewFactory> placementStyleMap = containerViewMap.get(placementName.toLowerCase(Locale.ENGLISH));
        if (placementStyleMap == null) {
            if (containerViewMap.get("default") != null) {
                return containerViewMap.get("default").get("default");
            } else {
                return null;
            }
        }

        String key = placementStyleMap.get(uiName.toLowerCase(Locale.ENGLISH)) == null ? "default" : uiName.toLowerCase(Locale.ENGLISH);
        return placementStyleMap.get(key);
    }

    /**
     * Keeps a style under its placement and name for findNativeUi; "default" names the fallback.
     */
    public void registerNativeUi(String placementName, String uiName, NativeUiStyle style) {
        String placementKey = placementName.toLowerCase(Locale.ENGLISH);
        if (nativeUiMap.get(placementKey) == null) {
            nativeUiMap.put(placementKey, new HashMap<String, NativeUiStyle>());
        }
        // Registering the same placement and UI name again replaces the earlier style.
        nativeUiMap.get(placementKey).put(uiName.toLowerCase(Locale.ENGLISH), style);
    }

    /**
     * Keeps a container view under its placement and name for findContainerView; "default" names
     * the fallback.
     */
    public void registerContainerView(String placementName, String uiName, ViewFactory viewFactory) {
        String placementKey = placementName.toLowerCase(Locale.ENGLISH);
        if (containerViewMap.get(placementKey) == null) {
            containerViewMap.put(placementKey, new HashMap<String, ViewFactory>());
        }
        containerViewMap.get(placementKey).put(uiName.toLowerCase(Locale.ENGLISH), viewFactory);
    }

    /**
     * Idempotent under the instance lock: only the first call records initTimeMillis and registers
     * the config listener, so one config change triggers only one reload.
     */
    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        initTimeMillis = System.currentTimeMillis();
        AcbLog.info("AcbAdsInit", "AcbInterstitialAdManager  init");
        initialized = true;
        RemoteConfig.addListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // Reloads are posted to the main handler so they run on the main thread, whichever
                // thread reports the change.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adSource.reloadConfigs();
                    }
                });

            }
        });
        AcbLog.info("AcbAdsInit", "AcbInterstitialAdManager  init  end");
    }


    /**
     * Ensures init has run, then preloads the given placements and records them in RemoteConfig
     * under CONFIG_PLACEMENTS; a null or empty list only initializes.
     */
    public void activatePlacements(String... placements) {
        AcbLog.info("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess");
        InterstitialAdManager.getInstance().init(AcbContext.getApplication());
        if (placements != null && placements.length > 0) {
            adSource.preloadPlacements(placements);
            RemoteConfig.putValue("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.info("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess end");
    }

    /**
     * Keeps the input order. Interstitials pass through, native ads are wrapped, banners are
     * wrapped only at exactly 320x480, and anything else, including banners of other sizes, is
     * left out, so the result can be shorter than ads.
     */
    static List<AcbInterstitialAd> toInterstitialAds(List<AcbAd> ads) {
        List<AcbInterstitialAd> result = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbInterstitialAd) {
                result.add((AcbInterstitialAd) ad);
            } else if (ad instanceof NativeAd2) {
                result.add(new NativeInterstitialAd(ad.getVendorConfig(), (NativeAd2) ad));
            } else if (ad instanceof BaseBannerAd) {
                BaseBannerAd bannerAd = (BaseBannerAd) ad;
                if (bannerAd.getAdSize().getWidth() == 320 && bannerAd.getAdSize().getHeight() == 480) {
                    result.add(new ExpressInterstitialAd(ad.getVendorConfig(), bannerAd));
                }
            }
        }
        return result;
    }
}
