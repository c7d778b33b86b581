// Stand-in for Facebook Audience Network (an ad service that can't be reached here): an ad shown full screen, on
// AudienceNetworkActivity. It shows once.
package com.facebook.ads;

import android.content.Context;

abstract class FullScreenAd implements Ad, AudienceNetworkActivity.Presentation {
    private final Context context;
    private final String placementId;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    FullScreenAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    abstract AdListener getListener();

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        AdService.load(this, getListener(), new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public void loadAdFromBid(String payload) {
        AdService.loadFromBid(this, payload, getListener(), new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    @Override
    public boolean isAdInvalidated() {
        // Only destroy or a show invalidates here, unlike the SDK, which also invalidates an
        // expired ad.
        return destroyed || shown;
    }

    public boolean show() {
        if (!isAdLoaded() || shown) {
            return false;
        }
        shown = true;
        AudienceNetworkActivity.show(context, this);
        return true;
    }

    @Override
    public void onClicked() {
        if (getListener() != null) {
            getListener().onAdClicked(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
