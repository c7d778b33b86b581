// Stand-in for the AppLovin SDK's native ad: a plain text ad (title, description, call to action; no images);
// the plain service has no tracking server to tell of its impression, nor a landing page for a click to open.
package com.applovin.nativeAds;

import android.content.Context;

public class AppLovinNativeAd {
    private final String title;
    private final String description;

    AppLovinNativeAd(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescriptionText() {
        return description;
    }

    public String getCtaText() {
        return "Open";
    }

    public String getIconUrl() {
        return "";
    }

    public String getImageUrl() {
        return "";
    }

    public void trackImpression() {
    }

    public void launchClickTarget(Context context) {
    }
}
