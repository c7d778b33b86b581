// Stand-in for the Google Mobile Ads SDK, a plain ad service with no server: a unit id of the network's form
// (AdMob's "ca-app-pub-<publisher>/<unit>", Ad Manager's "/<network code>/<path>") is filled with a plain ad made
// from the request; any other unit answers no-fill. It keeps the app's sound setting and the one shared
// rewarded-video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static boolean appMuted;
    private static float appVolume = 1f;
    private static RewardedVideoAd rewardedVideoAd;

    public static boolean hasAdUnit(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+|/\\d+/\\S+");
    }

    /** The plain service needs no app id: every app is served alike. */
    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    static boolean isSilent() {
        return appMuted || appVolume == 0f;
    }

    /** The shared rewarded-video ad. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd(context.getApplicationContext());
        }
        return rewardedVideoAd;
    }
}
