// Stand-in for the Google Mobile Ads SDK's Ad Manager (DFP) banner: a view that loads a plain text ad for a unit
// the service has ads for (else no-fill); a tap on the loaded ad is its click.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

public class PublisherAdView extends TextView {
    private String adUnitId;
    private AdListener listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... sizes) {
        // Only the first size is used; the SDK lets the server pick among all given sizes.
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (sizes[0].getWidth() * density));
        setMinimumHeight((int) (sizes[0].getHeight() * density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    private AdListener events() {
        return listener != null ? listener : new AdListener() {
        };
    }

    public void loadAd(final PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!MobileAds.hasAdUnit(adUnitId)) {
                events().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            setText(request.adText(adUnitId));
            setOnClickListener(v -> {
                events().onAdClicked();
                events().onAdOpened();
                events().onAdLeftApplication();
            });
            events().onAdLoaded();
        });
    }

    public void destroy() {
        listener = null;
        setOnClickListener(null);
        setText(null);
    }
}
