// Stand-in for the MoPub SDK's base native ad: tells its listener of the ad's impression and clicks.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {
    private NativeEventListener listener;

    public void setNativeEventListener(NativeEventListener listener) {
        this.listener = listener;
    }

    protected void notifyAdImpressed(View view) {
        if (listener != null) {
            listener.onAdImpressed(view);
        }
    }

    protected void notifyAdClicked(View view) {
        if (listener != null) {
            listener.onAdClicked(view);
        }
    }

    public interface NativeEventListener {
        void onAdImpressed(View view);

        void onAdClicked(View view);
    }
}
