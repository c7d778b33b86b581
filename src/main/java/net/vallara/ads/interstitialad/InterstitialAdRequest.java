/*
 * Interstitial ad request that resolves its loader through InterstitialAdManager and adapts the
 * generic load callbacks to interstitial ones.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.AdStore;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AdRequest;

public class InterstitialAdRequest extends AdRequest {

    InterstitialAdRequest(String placementName) {
        super(placementName);
    }

    /**
     * Resolves the inherited loader lazily on first use and reuses it afterwards; a null result is
     * resolved again on the next call.
     */
    @Override
    protected AdLoader getLoader() {
        if (loader == null) {
            loader = InterstitialAdManager.getInstance().resolveSource(context, placementName);
        }
        return loader;
    }

    public void loadAds(int count, final AdListener listener) {
        AdRequest.LoadListener internalListener = null;
        // With no listener the load still runs, with a null internal listener.
        if (listener != null) {
            internalListener = new AdRequest.LoadListener() {
                @Override
                public void onAdsLoaded(AdRequest adRequest, List<AcbAd> ads) {
                    // Ads are stored under the placement before the listener sees them, and the
                    // listener gets them after toInterstitialAds conversion, so it may receive
                    // fewer ads than were stored.
                    AdStore.getInstance().addAds(placementName, ads);
                    listener.onAdReceived((InterstitialAdRequest) adRequest, InterstitialAdManager.toInterstitialAds(ads));
                }

                @Override
                public void onLoadFinished(AdRequest adRequest, AdError2 error) {
                    listener.onAdFinished((InterstitialAdRequest) adRequest, error);
                }
            };
        }
        load(count, internalListener);
    }

    public interface AdListener {
        void onAdReceived(InterstitialAdRequest request, List<AcbInterstitialAd> list);
        void onAdFinished(InterstitialAdRequest request, AdError2 error);
    }
}
