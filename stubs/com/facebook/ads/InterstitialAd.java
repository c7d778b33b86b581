// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a full-screen ad.
package com.facebook.ads;

import android.content.Context;

import java.util.EnumSet;

/**
 * Ignores cacheFlags; the SDK prefetches the media they name.
 */
public class InterstitialAd extends FullScreenAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    AdListener getListener() {
        return listener;
    }

    public void loadAd(EnumSet<CacheFlag> cacheFlags) {
        loadAd();
    }

    @Override
    public void onDisplayed() {
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }
}
