/*
 * AdRequest for rewarded video. Its loader is fetched lazily from the manager singleton. loadAds
 * wraps the caller's listener: every loaded ad is put in AdStore first, and only the rewarded ones
 * are passed on.
 */
package net.vallara.ads.rewarded;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AdRequest;

public class RewardedVideoRequest extends AdRequest {

    RewardedVideoRequest(String placementName) {
        super(placementName);
    }

    @Override
    protected AdLoader getLoader() {
        // The loader is cached after the first successful lookup. A null result is looked up again
        // on the next call.
        if (loader == null) {
            loader = RewardedAdManager.getInstance().getLoader(context, placementName);
        }
        return loader;
    }

    public void loadAds(int count, final RequestListener listener) {
        // A null listener is passed through as null, so the loaded ads are then neither stored nor
        // filtered.
        load(count, listener != null ? new AdRequest.LoadListener() {
            @Override
            public void onAdsLoaded(AdRequest request, List<AcbAd> ads) {
                // All loaded ads are stored, including any that are not RewardedAd, before the
                // list is filtered for the callback.
                net.vallara.AdStore.getInstance().addAds(placementName, ads);
                listener.onAdReceived((RewardedVideoRequest) request, RewardedAdManager.filterRewardedAds(ads));
            }

            @Override
            public void onLoadFinished(AdRequest request, AdError2 error) {
                listener.onAdFinished((RewardedVideoRequest) request, error);
            }
        } : null);
    }

    public interface RequestListener {
        void onAdReceived(RewardedVideoRequest request, List<RewardedAd> rewardedAds);

        void onAdFinished(RewardedVideoRequest request, AdError2 error);
    }

}
