// Stand-in for Facebook Audience Network bidding (an ad service that can't be reached here): the ad formats a bid is asked for.
package com.facebook.bidding;

public enum FBAdBidFormat {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_250,
    INTERSTITIAL,
    NATIVE,
    NATIVE_BANNER,
    REWARDED_VIDEO
}
