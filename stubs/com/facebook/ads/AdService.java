// Stand-in for Facebook Audience Network (an ad service that can't be reached here): the ad server. A placement id of the
// network's form (app id, "_", placement number) is filled with a plain ad made from the request;
// any other id gets the no-fill error. Results arrive later on the main thread, as the SDK's do.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

class AdService {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static boolean canFill(String placementId) {
        return placementId != null && placementId.matches("\\d+_\\d+");
    }

    static void load(final Ad ad, final AdListener listener, final Runnable onFilled) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (canFill(ad.getPlacementId())) {
                    onFilled.run();
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                } else if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }

    static String title(String placementId) {
        return "Ad " + placementId;
    }

    static String body(String placementId) {
        return "A sponsored message for placement " + placementId;
    }

    static String callToAction() {
        return "Learn More";
    }
}
