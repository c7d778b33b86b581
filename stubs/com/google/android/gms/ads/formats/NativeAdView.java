// Stand-in for the Google Mobile Ads SDK's native ad view: the app's views for the ad's assets; setting the ad
// records its impression and makes a tap on any of those views the ad's click.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    private final List<View> assetViews = new ArrayList<>();
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    void addAssetView(View view) {
        assetViews.add(view);
    }

    public void setHeadlineView(View view) {
        addAssetView(view);
    }

    public void setBodyView(View view) {
        addAssetView(view);
    }

    public void setCallToActionView(View view) {
        addAssetView(view);
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(final NativeAd ad) {
        List<View> views = new ArrayList<>(assetViews);
        if (mediaView != null) {
            views.add(mediaView);
        }
        for (View view : views) {
            view.setOnClickListener(v -> ad.performClick());
        }
        // The impression counts on binding; the SDK waits until it is visible.
        ad.recordImpression();
    }
}
