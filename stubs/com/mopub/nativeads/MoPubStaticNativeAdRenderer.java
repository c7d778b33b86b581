// Stand-in for the MoPub SDK's renderer of static native ads; the app binds the plain ads' assets itself.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    /**
     * Ignores the binder; the MoPub SDK renders with it.
     */
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
