package solitaire;

import java.util.List;

import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.rewarded.RewardedAdManager;
import net.vallara.ads.rewarded.RewardedVideoRequest;
import net.vallara.land.utils.Logger;

/**
 * The rewarded video of placement "Reward0": one load at a time, one ad held for the next show.
 * The game hears of it through platform events: onRewardedVideoLoaded, onRewardedVideoRewarded,
 * onRewardedVideoClosed, and onRewardedVideoFailed when there is nothing to show.
 */
public class RewardedVideo implements RewardedVideoRequest.RequestListener {
    static final String PLACEMENT = "Reward0";

    private static RewardedVideo instance;

    private RewardedVideoRequest request;
    private RewardedAd ad;

    public static synchronized RewardedVideo sharedInstance() {
        if (instance == null) {
            instance = new RewardedVideo();
        }
        return instance;
    }

    public synchronized void loadRewardedVideoAd() {
        // Only one load runs at a time, and no load starts while an ad is waiting to be shown.
        if (ad != null || request != null) {
            return;
        }
        request = RewardedAdManager.createRequest(PLACEMENT);
        request.loadAds(1, this);
    }

    public synchronized void showRewardedVideo() {
        final RewardedAd shown = ad;
        // The held ad is taken out before showing, so it is shown only once and a new load can
        // start.
        ad = null;
        if (shown == null) {
            // The game is told that nothing could be shown, and a load starts for the next
            // request.
            callPlatformJS("onRewardedVideoFailed");
            loadRewardedVideoAd();
            return;
        }
        // The listener is set before show, so no callback of this showing is missed.
        shown.setRewardedAdListener(new RewardedAd.RewardedAdListener() {
            @Override
            public void onAdDisplayed() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onRewarded() {
                callPlatformJS("onRewardedVideoRewarded");
            }

            @Override
            public void onAdClosed() {
                // The ad is released on close before the next one is loaded.
                shown.release();
                callPlatformJS("onRewardedVideoClosed");
                loadRewardedVideoAd();
            }
        });
        shown.show();
    }

    @Override
    public synchronized void onAdReceived(RewardedVideoRequest request, List<RewardedAd> rewardedAds) {
        // Only the first ad is kept; an ad already held is not replaced, and the game hears of it
        // once.
        if (!rewardedAds.isEmpty() && ad == null) {
            ad = rewardedAds.get(0);
            callPlatformJS("onRewardedVideoLoaded");
        }
    }

    @Override
    public synchronized void onAdFinished(RewardedVideoRequest request, AdError2 error) {
        // The request is cleared on every finish, error or not, so loadRewardedVideoAd can start
        // again.
        this.request = null;
        if (error != null) {
            Logger.debugTagged("[RewardedVideo]", "load failed: " + error.getMessage());
        }
    }

    private void callPlatformJS(String event) {
        // Every event carries the placement as its first argument and an empty second one.
        NativeAPI.sharedInstance().callPlatformJS(event, PLACEMENT, "");
    }
}
