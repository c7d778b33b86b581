// Stand-in for the AppLovin SDK's native ad service: serves the asked number of plain native ads for a zone the
// network has ads for, else no-fill.
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAdService {
    public void loadNativeAds(final int count, final String zoneId, final AppLovinNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AppLovinSdk.hasZone(zoneId)) {
                listener.onNativeAdsFailedToLoad(AppLovinSdk.NO_FILL);
                return;
            }
            List<AppLovinNativeAd> ads = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                ads.add(new AppLovinNativeAd("AppLovin native ad " + i, AppLovinSdk.adText(zoneId)));
            }
            listener.onNativeAdsLoaded(ads);
        });
    }
}
