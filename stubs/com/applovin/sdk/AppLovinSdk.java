// Stand-in for the AppLovin SDK, a plain ad service with no server: a zone id of the network's form (16 hex
// digits) is filled with a plain ad made from the request; any other zone answers no-fill (204). It hands out its
// settings and ad services.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAdService;

public class AppLovinSdk {
    public static final int NO_FILL = 204;

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();
    private final AppLovinNativeAdService nativeAdService = new AppLovinNativeAdService();

    public static boolean hasZone(String zoneId) {
        return zoneId != null && zoneId.matches("[0-9a-f]{16}");
    }

    /** The text of the plain ad served for the zone. */
    public static String adText(String zoneId) {
        return "AppLovin ad · " + zoneId + (AppLovinPrivacySettings.userConsent ? "" : " · non-personalised");
    }

    /**
     * Only makes the shared instance, unlike the SDK, which starts its initialisation with its
     * servers here.
     */
    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public AppLovinNativeAdService getNativeAdService() {
        return nativeAdService;
    }
}
