// Stand-in for Facebook Audience Network (an ad service that can't be reached here): the banner sizes.
package com.facebook.ads;

public class AdSize {
    /**
     * Keeps no width or height, unlike the SDK's sizes, which carry them.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();

    private AdSize() {
    }
}
