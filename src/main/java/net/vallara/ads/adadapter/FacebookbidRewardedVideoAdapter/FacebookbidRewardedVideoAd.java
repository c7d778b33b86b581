/*
 * Wraps a loaded Facebook RewardedVideoAd as a RewardedAd. The constructor's listener maps SDK
 * events onto the base class: click to notifyAdClicked, impression to notifyAdDisplayed, video
 * completion to notifyRewarded, and close to onClose. doShow shows the video only once the SDK
 * reports it as loaded. Both onClose and release destroy the SDK object.
 */
package net.vallara.ads.adadapter.FacebookbidRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class FacebookbidRewardedVideoAd extends RewardedAd {
    private String logTag = "AcbLog.AcbFacebookbidRewardedVideoAd";

    private RewardedVideoAd rewardedVideoAd;

    public FacebookbidRewardedVideoAd(AdPlacement adPlacement, final RewardedVideoAd rewardedVideoAd) {
        super(adPlacement);
        this.rewardedVideoAd = rewardedVideoAd;
        // This listener replaces the one the adapter set during loading, so from here on every SDK
        // event goes to this wrapper.
        this.rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // handled in adapter
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                AcbLog.info(logTag, "RewardAd start to display");
                notifyAdDisplayed();
            }

            @Override
            public void onRewardedVideoClosed() {
                AcbLog.info(logTag, "RewardAd closed");
                onClose();
            }

            // The reward depends only on completion, not on close: a video closed before it ends
            // calls onClose without notifyRewarded.
            @Override
            public void onRewardedVideoCompleted() {
                AcbLog.info(logTag, "RewardAd play to end");
                notifyRewarded();
            }
        });
    }

    @Override
    public void doShow() {
        AcbLog.info(logTag, "show(), rewardAd = " + rewardedVideoAd + "; rewardedVideoAd.isAdLoaded() = " + rewardedVideoAd.isAdLoaded());
        // If the ad is not loaded, the call returns without showing anything and without reporting
        // a failure.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void release() {
        super.release();
        AcbLog.debug(logTag, "doRelease");
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
        }
    }

    @Override
    public boolean isInvalid() {
        // As in doShow, the log calls rewardedVideoAd ahead of the null check below.
        AcbLog.debug(logTag, "ad is invalidated " + rewardedVideoAd.isAdInvalidated());
        if (rewardedVideoAd != null) {
            return rewardedVideoAd.isAdInvalidated() || super.isInvalid();
        } else {
            return super.isInvalid();
        }
    }

    /**
     * Runs the base close handling first, then frees the SDK ad once its video has been closed.
     */
    @Override
    protected void onClose() {
        super.onClose();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
        }
    }
}
