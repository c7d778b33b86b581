// Stand-in for the AppLovin SDK, a plain ad service with no server: it has ads for the zones added to it (any
// other zone answers no-fill, 204) and hands out its settings and ad services.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.HashSet;
import java.util.Set;

public class AppLovinSdk {
    public static final int NO_FILL = 204;

    private static final Set<String> zones = new HashSet<>();
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();
    private final AppLovinNativeAdService nativeAdService = new AppLovinNativeAdService();

    /** Gives the network ads for this zone. */
    public static synchronized void addZone(String zoneId) {
        zones.add(zoneId);
    }

    public static synchronized boolean hasZone(String zoneId) {
        return zones.contains(zoneId);
    }

    /** The text of the plain ad served for the zone. */
    public static String adText(String zoneId) {
        return "AppLovin ad · " + zoneId + (AppLovinPrivacySettings.userConsent ? "" : " · non-personalised");
    }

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
