// Stand-in for the MoPub SDK's native loader: for a unit the network has ads for it makes a plain static native
// ad from the request (the wanted assets, the keywords), else no-fill; without a renderer it can't serve one.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubNative {
    private final String adUnitId;
    private MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Keeps only the last renderer given, whereas the MoPub SDK registers each one.
     */
    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest(final RequestParameters parameters) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (renderer == null) {
                listener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
            } else if (!MoPub.hasAdUnit(adUnitId)) {
                listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            } else {
                listener.onNativeLoad(new NativeAd(new StaticNativeAd(
                        asset(parameters, RequestParameters.NativeAdAsset.TITLE, "MoPub native ad"),
                        asset(parameters, RequestParameters.NativeAdAsset.TEXT, MoPub.adText(adUnitId, parameters.keywords)),
                        asset(parameters, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, "Open"))));
            }
        });
    }

    private static String asset(RequestParameters parameters, RequestParameters.NativeAdAsset asset, String value) {
        return parameters.desiredAssets.contains(asset) ? value : null;
    }

    public void destroy() {
        listener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
