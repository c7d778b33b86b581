// Stand-in for the Google Mobile Ads SDK's Ad Manager (DFP) interstitial: the SDK's interstitial under the Ad
// Manager names.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd {
    private final InterstitialAd ad;

    public PublisherInterstitialAd(Context context) {
        ad = new InterstitialAd(context);
    }

    /** setAdUnitId. */
    public void a(String adUnitId) {
        ad.setAdUnitId(adUnitId);
    }

    /** setAdListener. */
    public void a(AdListener listener) {
        ad.setAdListener(listener);
    }

    /** loadAd. */
    public void a(PublisherAdRequest request) {
        ad.loadAd(request);
    }

    /** show. */
    public void a() {
        ad.b();
    }
}
