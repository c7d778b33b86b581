/*
 * Delivers express ads for one placement as banner ads, on top of the generic AdRequest loading.
 * The loader comes from the ExpressAdManager singleton's placement cache the first time it is
 * needed. loadAd adapts the caller's listener: loaded ads pass through toExpressAds, which uses
 * wrapAd to turn each native ad into a NativeAdView.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.AdRequest;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.expressad.nativead.NativeAdView;

public class ExpressAdLoader extends AdRequest {
    public interface LoadListener {
        void onAdsLoaded(ExpressAdLoader loader, List<BaseBannerAd> ads);

        void onError(ExpressAdLoader loader, AdError2 error);
    }

    public ExpressAdLoader(String placementId) {
        super(placementId);
    }

    /**
     * Null entries in the loaded list are skipped; the cast assumes the loader's config is an
     * ExpressAdConfig.
     */
    private List<BaseBannerAd> toExpressAds(List<AcbAd> acbAds) {
        List<BaseBannerAd> ads = new ArrayList<>();
        for (AcbAd ad : acbAds) {
            if (ad != null) {
                ads.add(wrapAd(ad, (ExpressAdConfig) getLoader().getConfig()));
            }
        }
        return ads;
    }

    /**
     * Returns the ad as a banner ad, wrapping native ads in an express ad view.
     */
    static BaseBannerAd wrapAd(AcbAd ad, ExpressAdConfig config) {
        // An ad that is neither a banner ad nor a native ad falls through both checks and yields
        // null.
        BaseBannerAd ret = null;
        if (ad != null) {
            if (ad instanceof BaseBannerAd) {
                ret = (BaseBannerAd) ad;
            } else if (ad instanceof NativeAd2) {
                ret = new NativeAdView((NativeAd2) ad, config);
            }
        }
        return ret;
    }

    @Override
    protected AdLoader getLoader() {
        // The loader is looked up from the manager's placement cache only while the inherited
        // field is null, and is kept after that.
        if (loader == null) {
            loader = ExpressAdManager.getInstance().getAdByPlacement(context, placementName);
        }
        return loader;
    }

    public void loadAd(int count, final LoadListener listener) {
        // A null caller listener passes null to load; otherwise onLoadFinished is relayed to
        // onError with whatever error it carries.
        load(count, listener != null ? new AdRequest.LoadListener() {
            @Override
            public void onAdsLoaded(AdRequest loader, List<AcbAd> acbAds) {
                listener.onAdsLoaded((ExpressAdLoader) loader, toExpressAds(acbAds));
            }

            @Override
            public void onLoadFinished(AdRequest loader, AdError2 error) {
                listener.onError((ExpressAdLoader) loader, error);
            }
        } : null);
    }
}
