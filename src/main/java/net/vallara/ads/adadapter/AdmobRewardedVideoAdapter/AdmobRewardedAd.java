/*
 * Rewarded ad object handed to callers for AdMob rewarded video. Showing and releasing go through
 * the shared manager under its one key, and the manager's events come back through the AdInstance
 * callbacks into the base class's notify methods.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.common.util.AcbLog;

public class AdmobRewardedAd extends RewardedAd implements AdVendorManager.AdInstance {

    public AdmobRewardedAd(AdPlacement adPlacement) {
        super(adPlacement);
    }

    @Override
    public void doShow() {
        AcbLog.info("AcbAdmobRewardAd", "show(), AcbAdmobRewardedVideoAd show ");
        // The mute setting is passed to the helper before show, so it applies to the playback
        // started next.
        GoogleAdapterHelper.setMuted(isMuted());
        AdmobRewardManager.getInstance().showAd(AdmobRewardManager.rewardAdKey, this);
    }

    @Override
    public void release() {
        super.release();
        AcbLog.debug("AcbAdmobRewardAd", "on Ad released");
        AdmobRewardManager.getInstance().releaseAd(AdmobRewardManager.rewardAdKey, this);
    }

    // AdInstance callbacks
    @Override
    public void onAdClicked() {
        notifyAdClicked();
    }

    @Override
    public void onAdDisplayed() {
        notifyAdDisplayed();
    }

    @Override
    public void onAdClosed() {
        // Close goes to onClose rather than to a notify method, which lets the base class run its
        // own close handling.
        onClose();
    }

    @Override
    public void onRewarded() {
        notifyRewarded();
    }

}
