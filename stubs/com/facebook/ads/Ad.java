// Stand-in for Facebook Audience Network (an ad service that can't be reached here): an ad of the SDK.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    boolean isAdInvalidated();

    void destroy();
}
