package net.vallara.ads.base;

/**
 * An adapter that bids before it loads; the winning bid is then loaded by the same adapter.
 */
public interface AdBidder {
    /**
     * The result is told of the bid's outcome: a price or an error.
     */
    void setBidListener(AdResult result);

    void requestBid();

    /**
     * The price of the held bid, -1 when there is none.
     */
    double getBidPrice();
}
