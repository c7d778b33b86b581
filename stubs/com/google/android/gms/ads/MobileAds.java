// Stand-in for the Google Mobile Ads SDK, a plain ad service with no server: it has ads for the units added
// to it (any other unit answers no-fill), keeps the app's sound setting and the one shared rewarded-video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.HashSet;
import java.util.Set;

public class MobileAds {
    private static final Set<String> adUnits = new HashSet<>();
    private static boolean appMuted;
    private static float appVolume = 1f;
    private static RewardedVideoAd rewardedVideoAd;

    /** Gives the network ads for this unit. */
    public static synchronized void addAdUnit(String adUnitId) {
        adUnits.add(adUnitId);
    }

    public static synchronized boolean hasAdUnit(String adUnitId) {
        return adUnits.contains(adUnitId);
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

    /** The shared rewarded-video ad (getRewardedVideoAdInstance). */
    public static synchronized RewardedVideoAd a(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd(context.getApplicationContext());
        }
        return rewardedVideoAd;
    }
}
