// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a native ad with an icon only.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Ignores iconView, which the SDK fills.
     */
    public void registerViewForInteraction(View view, AdIconView iconView) {
        register(view, Collections.<View>emptyList());
    }

    public void registerViewForInteraction(View view, AdIconView iconView, List<View> clickableViews) {
        register(view, clickableViews);
    }
}
