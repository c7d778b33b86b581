package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.RewardedAd;

/**
 * One ad instance per placement; all vendor callbacks arrive through the manager and are forwarded
 * unchanged to the base notifications.
 */
public class ApplovinRewardedVideoAd extends RewardedAd implements AdVendorManager.AdInstance {
    public ApplovinRewardedVideoAd(AdPlacement placement) {
        super(placement);
    }

    @Override
    public void onShow() {
        ApplovinRewardedVideoManager.getInstance().showAd(this.adPlacement.getPlacementIds()[0], this);
    }

    @Override
    protected void onRelease() {
        // The manager is told first, then the base release runs.
        ApplovinRewardedVideoManager.getInstance().releaseAd(this.adPlacement.getPlacementIds()[0], this);
        super.onRelease();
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
        this.notifyAdClosed();
    }

    @Override
    public void onRewarded() {
        this.notifyRewarded();
    }
}
