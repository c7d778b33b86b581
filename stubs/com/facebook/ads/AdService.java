// Stand-in for Facebook Audience Network (an ad service that can't be reached here): the ad server. A placement id of the
// network's form (app id, "_", placement number) is filled with a plain ad made from the request;
// any other id gets the no-fill error. Results arrive later on the main thread, as the SDK's do.
// A bid for such a placement gets a payload; a load from it fills once, unless the bid was lost.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AdService {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, String> bids = new HashMap<>();
    private static int bidCount;

    /**
     * The payload of a bid for the placement, null when the placement can't be filled.
     */
    public static synchronized String bid(String placementId) {
        if (!canFill(placementId)) {
            return null;
        }
        String payload = placementId + "#" + (++bidCount);
        bids.put(payload, placementId);
        return payload;
    }

    public static synchronized void discardBid(String payload) {
        bids.remove(payload);
    }

    static synchronized boolean redeemBid(String payload, String placementId) {
        return payload != null && placementId.equals(bids.remove(payload));
    }

    static boolean canFill(String placementId) {
        return placementId != null && placementId.matches("\\d+_\\d+");
    }

    static void load(Ad ad, AdListener listener, Runnable onFilled) {
        load(ad, listener, canFill(ad.getPlacementId()), onFilled);
    }

    static void loadFromBid(Ad ad, String payload, AdListener listener, Runnable onFilled) {
        load(ad, listener, redeemBid(payload, ad.getPlacementId()), onFilled);
    }

    private static void load(final Ad ad, final AdListener listener, final boolean fills, final Runnable onFilled) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fills) {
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
