package net.vallara.ads.base;

import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;

/**
 * Hands a bidding adapter's outcome to its listener, once: the first price or error counts.
 */
public class AdResultNotifier {
    private AdResult result;
    /**
     * Set by the first outcome and never cleared, so a late price or error is dropped. An outcome
     * that comes before setListener is dropped without setting it.
     */
    private boolean notified;

    public void setListener(AdResult result) {
        this.result = result;
    }

    public void notifyBidSucceeded(AdVendorAdapter adapter, double price) {
        if (!notified && result != null) {
            notified = true;
            AcbLog.debug("AcbAdBid", adapter.getPlacement().getDescription() + " bid " + price);
            result.onBidSucceeded(price);
        }
    }

    public void notifyBidFailed(AdVendorAdapter adapter, AdError2 error) {
        if (!notified && result != null) {
            notified = true;
            AcbLog.debug("AcbAdBid", adapter.getPlacement().getDescription() + " bid failed: " + error);
            result.onBidFailed(error);
        }
    }
}
