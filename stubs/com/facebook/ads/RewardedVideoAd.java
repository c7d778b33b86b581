// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a rewarded video; closing it after
// it was shown counts as watched to the end.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    AdListener getListener() {
        return listener;
    }

    @Override
    public void onDisplayed() {
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            // Every close counts as completed, unlike the SDK.
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        }
    }
}
