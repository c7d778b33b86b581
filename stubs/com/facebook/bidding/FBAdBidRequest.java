// Stand-in for Facebook Audience Network bidding (an ad service that can't be reached here): a bid request. A placement
// the ad service can fill bids its set price (1.0 unless setBidPrice changed it); any other placement gets a failed
// bid. The response arrives later on the main thread.
package com.facebook.bidding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdService;

import java.util.HashMap;
import java.util.Map;

public class FBAdBidRequest {

    public interface BidResponseCallback {
        void handleBidResponse(FBAdBidResponse response);
    }

    private static final Map<String, Double> prices = new HashMap<>();

    private final String placementId;

    /**
     * appId and format are ignored here; the real request sends both to the bidder.
     */
    public FBAdBidRequest(Context context, String appId, String placementId, FBAdBidFormat format) {
        this.placementId = placementId;
    }

    public static synchronized void setBidPrice(String placementId, double price) {
        prices.put(placementId, price);
    }

    private static synchronized double priceOf(String placementId) {
        Double price = prices.get(placementId);
        return price != null ? price : 1.0;
    }

    public void getFBBid(final BidResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.handleBidResponse(new FBAdBidResponse(placementId, AdService.bid(placementId), priceOf(placementId)));
            }
        });
    }
}
