// Stand-in for the Google Mobile Ads SDK's native content ad (see NativeAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction, AdListener listener) {
        super(headline, body, callToAction, listener);
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    /** The plain ads have no images. */
    public NativeAd.Image getLogo() {
        return null;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
