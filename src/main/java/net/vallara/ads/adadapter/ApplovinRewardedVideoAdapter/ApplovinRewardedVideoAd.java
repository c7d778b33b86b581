/*
 * Adapts one rewarded-video ad to the shared AppLovin manager singleton. Showing and releasing go
 * to the manager, keyed by the first placement id. The manager's display, click, close and reward
 * callbacks are forwarded to the base ad's notify methods.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.RewardedAd;

public class ApplovinRewardedVideoAd extends RewardedAd implements AdVendorManager.AdInstance {
    public ApplovinRewardedVideoAd(AdPlacement placement) {
        super(placement);
    }

    @Override
    public void doShow() {
        // Only the first placement id is used, and the manager shows nothing unless an ad for that
        // id is ready.
        ApplovinRewardedVideoManager.getInstance().showAd(this.adPlacement.getPlacementIds()[0], this);
    }

    @Override
    public void release() {
        ApplovinRewardedVideoManager.getInstance().releaseAd(this.adPlacement.getPlacementIds()[0], this);
        // The ad leaves the manager before the base release runs.
        super.release();
    }

    @Override
    public void onAdDisplayed() {
        this.notifyAdDisplayed();
    }

    @Override
    public void onAdClicked() {
        this.notifyAdClicked();
    }

    @Override
    public void onAdClosed() {
        this.onClose();
    }

    @Override
    public void onRewarded() {
        this.notifyRewarded();
    }
}
