// Stand-in for the AppLovin SDK's native ad: a plain text ad (title, description, call to action; no images);
// its impression counts once, and it has no landing page for a click to open.
package com.applovin.nativeAds;

import android.content.Context;

public class AppLovinNativeAd {
    private final String title;
    private final String description;
    private boolean impressionTracked;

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
        impressionTracked = true;
    }

    public boolean isImpressionTracked() {
        return impressionTracked;
    }

    public void launchClickTarget(Context context) {
    }
}
