package net.vallara.ads.base;

import android.os.SystemClock;

import net.vallara.ads.base.analytics.AdsEventReporter;

/**
 * A loaded ad of one vendor unit. It expires after its unit's expiry time; a bid ad carries its
 * bid price as its CPM.
 */
public abstract class AcbAd {
    private final AdPlacement vendorConfig;
    /**
     * Taken at construction on the elapsed-realtime clock, so wall-clock changes do not move the
     * expiry.
     */
    private final long loadTime = SystemClock.elapsedRealtime();
    /**
     * -1 means no bid price, and getCpm then falls back to the unit's cpm. A price of 0 counts as
     * set.
     */
    private float price = -1;
    protected int expireTimeMillis;
    private boolean released;

    protected AcbAd(AdPlacement vendorConfig) {
        this.vendorConfig = vendorConfig;
    }

    public AdPlacement getVendorConfig() {
        return vendorConfig;
    }

    public float getCpm() {
        return price >= 0 ? price : vendorConfig.getCpm();
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isMuted() {
        return vendorConfig.isMuted();
    }

    public boolean isExpired() {
        return isInvalid();
    }

    public boolean isInvalid() {
        // A positive per-ad expiry wins over the unit's. A result of 0 or less means the ad never
        // expires; for example, expireTime 3600 gives 3,600,000 ms.
        long expireMillis = expireTimeMillis > 0 ? expireTimeMillis : vendorConfig.getExpireTimeMillis();
        return expireMillis > 0 && SystemClock.elapsedRealtime() - loadTime > expireMillis;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Reports an event of this ad (its show, click, close...) with its unit's placement, vendor
     * and ids; Trident hears it with the unit's ad type too.
     */
    protected void reportEvent(String eventName) {
        AdsEventReporter.reportRepeatedly(eventName, AdsEventReporter.buildPlacementParams(vendorConfig), vendorConfig.getReportLevel());
        AdsEventReporter.reportToTrident(eventName, vendorConfig);
    }

    /**
     * Frees the vendor's ad; the release hooks of the subclasses run once.
     */
    public void release() {
        // Only sets the flag. Subclasses check isReleased() first so that their own cleanup runs
        // once.
        released = true;
    }
}
