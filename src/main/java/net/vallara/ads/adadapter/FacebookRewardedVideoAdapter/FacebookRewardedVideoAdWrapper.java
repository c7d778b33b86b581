/*
 * Wraps a loaded Facebook RewardedVideoAd and turns its SDK callbacks into the base RewardedAd
 * notifications. The constructor replaces the ad's listener with rewardListener, which maps
 * impression, completion, click and close to notifyAdDisplayed, notifyRewarded, notifyAdClicked
 * and onClose. doShow plays the video only when the SDK reports it loaded, and both closing and
 * release destroy the SDK ad.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.common.util.AcbLog;

public class FacebookRewardedVideoAdWrapper extends RewardedAd {

	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Error and load callbacks are ignored because the ad has already loaded when this listener is
	 * installed.
	 */
	private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
		@Override
		public void onError(Ad ad, AdError error) {

		}

		@Override
		public void onLoggingImpression(Ad ad) {
			AcbLog.info("AcbFBRewardAd", "RewardAd start to display");
			notifyAdDisplayed();
		}

		@Override
		public void onRewardedVideoCompleted() {
			AcbLog.info("AcbFBRewardAd", "RewardAd play to end");
			// The reward is tied to the video playing to its end, not to the close event.
			notifyRewarded();
		}

		@Override
		public void onRewardedVideoClosed() {
			AcbLog.info("AcbFBRewardAd", "RewardAd closed");
			onClose();
		}

		@Override
		public void onAdLoaded(Ad ad) {

		}

		@Override
		public void onAdClicked(Ad ad) {
			AcbLog.info("AcbFBRewardAd", "RewardAd clicked");
			notifyAdClicked();
		}
	};

	public FacebookRewardedVideoAdWrapper(AdPlacement adPlacement, RewardedVideoAd rewardedVideoAd) {
		super(adPlacement);
		this.rewardedVideoAd = rewardedVideoAd;
		this.rewardedVideoAd.setAdListener(rewardListener);
	}

	@Override
	public void doShow() {
		AcbLog.info("AcbFBRewardAd", "show(), rewardAd = " + rewardedVideoAd + "; rewardedVideoAd.isAdLoaded() = " + rewardedVideoAd.isAdLoaded());
		// If the ad is not loaded, nothing is shown and no callback fires.
		if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
			rewardedVideoAd.show();
		}
	}

	@Override
	public void release() {
		super.release();
		AcbLog.debug("AcbFBRewardAd", "doRelease");
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
		}
	}

	@Override
	public boolean isInvalid() {
		AcbLog.debug("AcbFBRewardAd", "ad is invalidated " + rewardedVideoAd.isAdInvalidated());
		// With no SDK ad only the base class decides; otherwise SDK invalidation or the base check
		// makes the ad invalid.
		return rewardedVideoAd != null ? rewardedVideoAd.isAdInvalidated() || super.isInvalid() : super.isInvalid();
	}

	@Override
	protected void onClose() {
		super.onClose();
		// The SDK ad is destroyed as soon as playback closes, after the base class has handled the
		// close.
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
		}
	}
}
