package net.vallara.ads.base;

import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.analytics.ShowFailureReporter;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AdError2;

/**
 * A full-screen ad. show() runs the subclass's show hook; the vendor's events reach the
 * interaction listener.
 */
public abstract class AcbInterstitialAd extends AcbAd {

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdDisplayFailed(AdError2 error);

        void onAdDisplayed();

        void onAdClosed();
    }

    protected final AdPlacement placement;
    private AdInteractionListener interactionListener;

    protected AcbInterstitialAd(AdPlacement placement) {
        super(placement);
        this.placement = placement;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        interactionListener = listener;
    }

    public void show() {
        // A released or expired ad never reaches doShow. The listener hears onAdDisplayFailed with
        // code 0 instead.
        if (isReleased() || isExpired()) {
            notifyShowFailed(AdErrorFactory.create(0, "Ad is released or expired"));
            return;
        }
        doShow();
    }

    /**
     * Empty here, so show() displays nothing unless a subclass overrides it.
     */
    public void doShow() {
    }

    /**
     * The quiet path: the ad is shown once BackgroundActivity, opened in front of the app, is up.
     */
    public void showQuietly() {
        BackgroundActivity.start(AcbContext.getApplication(), this);
    }

    public void onBackgroundActivityCreated() {
        // Goes through show(), so the released and expired checks also apply on the quiet path.
        show();
    }

    @Override
    public void release() {
        // The guard makes a repeated release a no-op. Clearing the listener stops callbacks to the
        // app afterwards.
        if (!isReleased()) {
            super.release();
            interactionListener = null;
        }
    }

    protected void notifyDisplayed() {
        reportEvent("ad_show_success");
        if (interactionListener != null) {
            interactionListener.onAdDisplayed();
        }
    }

    protected void notifyClicked() {
        reportEvent("ad_click");
        if (interactionListener != null) {
            interactionListener.onAdClicked();
        }
    }

    protected void notifyClosed() {
        reportEvent("ad_close");
        if (interactionListener != null) {
            interactionListener.onAdClosed();
        }
    }

    protected void notifyImpression() {
    }

    protected void notifyShowFailed(AdError2 error) {
        // The failure is reported even when no listener is set.
        ShowFailureReporter.reportShowFailure(placement);
        if (interactionListener != null) {
            interactionListener.onAdDisplayFailed(error);
        }
    }
}
