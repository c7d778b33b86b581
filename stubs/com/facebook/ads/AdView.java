// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a banner: the ad's title and
// call-to-action on a plain background. A tap is a click; the first draw logs the impression.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final String placementId;
    private AdListener listener;
    private boolean destroyed;
    private boolean impressionLogged;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(AdView.this);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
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
                setText(AdService.title(placementId) + " - " + AdService.callToAction());
            }
        });
    }

    public void loadAdFromBid(String payload) {
        AdService.loadFromBid(this, payload, listener, new Runnable() {
            @Override
            public void run() {
                setText(AdService.title(placementId) + " - " + AdService.callToAction());
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public boolean isAdInvalidated() {
        // Only destroy invalidates here, unlike the SDK, which also invalidates an ad that has
        // expired.
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
