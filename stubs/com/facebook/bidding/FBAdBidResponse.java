// Stand-in for Facebook Audience Network bidding (an ad service that can't be reached here): a bid's answer. A won bid's
// payload loads the ad once; a bid lost before it was won loads nothing.
package com.facebook.bidding;

import com.facebook.ads.AdService;

public class FBAdBidResponse {
    private final String placementId;
    private final String payload;
    private final double price;
    private boolean won;

    FBAdBidResponse(String placementId, String payload, double price) {
        this.placementId = placementId;
        this.payload = payload;
        this.price = price;
    }

    public boolean isSuccess() {
        return payload != null;
    }

    public double getPrice() {
        return isSuccess() ? price : 0;
    }

    public String getPayload() {
        return payload;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void notifyWin() {
        won = true;
    }

    public void notifyLoss() {
        if (!won) {
            AdService.discardBid(payload);
        }
    }
}
