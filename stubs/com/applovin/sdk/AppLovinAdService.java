// Stand-in for the AppLovin SDK's ad service: serves a plain ad for a zone the network has ads for, else no-fill.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.hasZone(zoneId)) {
                listener.adReceived(() -> zoneId);
            } else {
                listener.failedToReceiveAd(AppLovinSdk.NO_FILL);
            }
        });
    }
}
