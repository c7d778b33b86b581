package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * A banner ad: a view of the vendor's, placed by the app.
 */
public abstract class BaseBannerAd extends AcbAd {

    public interface AdClickListener {
        void onAdClicked(BaseBannerAd ad);
    }

    private AdClickListener clickListener;

    protected BaseBannerAd(AdPlacement placement) {
        super(placement);
    }

    public void setClickListener(AdClickListener listener) {
        clickListener = listener;
    }

    public AdPlacementConfig.AdSizeInfo getAdSize() {
        return ((AdPlacementConfig) getVendorConfig()).getAdSize();
    }

    public View createView(Context context) {
        return getAdView(context);
    }

    /**
     * Null here; a subclass returns the vendor's view, and createView goes through this.
     */
    public View getAdView(Context context) {
        return null;
    }

    @Override
    public void release() {
        // Does nothing once isReleased() reports the ad released, so the listener clearing and
        // doRelease are skipped on a repeat call.
        if (!isReleased()) {
            super.release();
            clickListener = null;
            // Runs after the listener is cleared, so nothing the vendor teardown triggers reaches
            // the app's click listener.
            doRelease();
        }
    }

    protected void doRelease() {
    }

    protected void notifyImpression() {
    }

    /**
     * The click is reported even when no listener is set.
     */
    protected void notifyClicked() {
        reportEvent("ad_click");
        if (clickListener != null) {
            clickListener.onAdClicked(this);
        }
    }
}
