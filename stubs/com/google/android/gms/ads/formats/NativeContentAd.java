// Stand-in for the Google Mobile Ads SDK's native content ad (see NativeAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction, AdListener listener) {
        super(headline, body, callToAction, listener);
    }

    /** getVideoController. */
    public VideoController h() {
        return new VideoController();
    }

    /** destroy. */
    public void i() {
        destroy();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
