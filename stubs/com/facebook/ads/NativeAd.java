// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a native ad with a media view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Ignores mediaView and iconView, which the SDK fills.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView) {
        register(view, Collections.<View>emptyList());
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        register(view, clickableViews);
    }
}
