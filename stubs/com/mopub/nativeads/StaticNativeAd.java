// Stand-in for the MoPub SDK's static native ad: a plain text ad (no images or privacy page) holding the assets
// the request asked for; preparing a view shows it (its impression, once) and makes a tap on it the ad's click.
package com.mopub.nativeads;

import android.view.View;

public class StaticNativeAd extends BaseNativeAd {
    private final String title;
    private final String text;
    private final String callToAction;
    private boolean impressed;

    StaticNativeAd(String title, String text, String callToAction) {
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return null;
    }

    public void prepare(View view) {
        view.setOnClickListener(this::notifyAdClicked);
        if (!impressed) {
            impressed = true;
            notifyAdImpressed(view);
        }
    }

    public void clear(View view) {
        view.setOnClickListener(null);
    }

    public void destroy() {
        setNativeEventListener(null);
    }
}
