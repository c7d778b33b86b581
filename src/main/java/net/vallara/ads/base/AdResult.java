package net.vallara.ads.base;

import net.vallara.ads.common.util.AdError2;

/**
 * Called by AdResultNotifier at most once per bid.
 */
public interface AdResult {
    void onBidSucceeded(double price);

    void onBidFailed(AdError2 error);
}
