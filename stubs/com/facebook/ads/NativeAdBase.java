// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a native ad. Its texts are made from
// the request; the views registered for it report a click when tapped and one impression.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private boolean impressionLogged;
    private final List<View> registeredViews = new ArrayList<>();

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        AdService.load(this, listener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public void loadAdFromBid(String payload) {
        AdService.loadFromBid(this, payload, listener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    /**
     * Ignores the flag, which in the SDK picks the media to prefetch.
     */
    public void loadAd(MediaCacheFlag mediaCacheFlag) {
        loadAd();
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    public String getAdvertiserName() {
        return loaded ? AdService.title(placementId) : null;
    }

    public String getAdBodyText() {
        return loaded ? AdService.body(placementId) : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdCallToAction() {
        return loaded ? AdService.callToAction() : null;
    }

    void register(View view, List<View> clickableViews) {
        unregisterView();
        registeredViews.addAll(clickableViews.isEmpty() ? Collections.singletonList(view) : clickableViews);
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAdBase.this);
                    }
                }
            });
        }
        // Reports the impression right after registering, shown or not; the SDK waits until the
        // view is on screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!impressionLogged && !registeredViews.isEmpty() && listener != null) {
                    impressionLogged = true;
                    listener.onLoggingImpression(NativeAdBase.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    @Override
    public void destroy() {
        unregisterView();
        destroyed = true;
    }
}
