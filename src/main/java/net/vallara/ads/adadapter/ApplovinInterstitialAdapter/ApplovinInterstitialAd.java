package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.InterstitialManager;
import net.vallara.ads.common.util.AcbLog;

/**
 * Interstitial ad that forwards show and release to the manager and relays its display, click and
 * close callbacks.
 */
public class ApplovinInterstitialAd extends AcbInterstitialAd implements InterstitialManager.Ad {

    public ApplovinInterstitialAd(AdPlacement adPlacement) {
        super(adPlacement);
    }

    @Override
    public void onShow() {
        // Assumes the placement has at least one id; an empty list throws here, as in onRelease.
        AcbLog.debug("AcbApplovinInterstitialAd", "showAd: " + this.placement.getPlacementIds()[0]);
        ApplovinInterstitialManager.getInstance().requestShow(this.placement.getPlacementIds()[0], this);
    }

    @Override
    public void onAdRewarded() {

    }

    @Override
    protected void onRelease() {
        // The base release runs before the manager drops the cached ad for this zone.
        super.onRelease();
        AcbLog.debug("AcbApplovinInterstitialAd", "on Ad released");
        ApplovinInterstitialManager.getInstance().releaseAd(this.placement.getPlacementIds()[0], this);
    }

    @Override
    public void onAdDisplayed() {
        dispatchDisplayed();
    }

    @Override
    public void onAdClicked() {
        dispatchClicked();
    }

    @Override
    public void onAdClosed() {
        dispatchClosed();
    }
}
