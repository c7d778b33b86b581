// Stand-in for the Google Mobile Ads SDK's native app-install ad (see NativeAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class NativeAppInstallAd extends NativeAd {
    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction, AdListener listener) {
        super(headline, body, callToAction, listener);
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    /** The plain ads have no images. */
    public NativeAd.Image getIcon() {
        // Always null, unlike the SDK's icon image.
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
