// Stand-in for the Google Mobile Ads SDK's rewarded-video listener, under the names the app calls.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** onRewardedVideoAdLoaded. */
    void a();

    /** onRewardedVideoAdOpened. */
    void b();

    /** onRewardedVideoStarted. */
    void c();

    /** onRewardedVideoAdClosed. */
    void d();

    /** onRewardedVideoAdLeftApplication. */
    void e();

    /** onRewardedVideoCompleted. */
    void f();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewarded(RewardItem reward);
}
