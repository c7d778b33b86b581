package net.vallara.ads.base;

/**
 * A rewarded video ad. show() runs the subclass's show hook; the vendor's events reach the
 * listener.
 */
public abstract class RewardedAd extends AcbAd {

    public interface RewardedAdListener {
        void onAdDisplayed();

        void onAdClicked();

        void onRewarded();

        void onAdClosed();
    }

    protected final AdPlacement adPlacement;
    private RewardedAdListener listener;

    protected RewardedAd(AdPlacement adPlacement) {
        super(adPlacement);
        // Kept as well as handed to the base, so subclasses can read the placement.
        this.adPlacement = adPlacement;
    }

    public void setRewardedAdListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        // show adds nothing of its own; a subclass overrides doShow.
        doShow();
    }

    public void doShow() {
    }

    @Override
    public void release() {
        // After release the listener is gone, so later vendor events are still reported but heard
        // by no one.
        if (!isReleased()) {
            super.release();
            listener = null;
        }
    }

    protected void notifyAdDisplayed() {
        // Each notify reports its event first, whether or not a listener is set.
        reportEvent("ad_show_success");
        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    protected void notifyAdClicked() {
        reportEvent("ad_click");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    protected void notifyRewarded() {
        reportEvent("ad_reward");
        if (listener != null) {
            listener.onRewarded();
        }
    }

    protected void onClose() {
        reportEvent("ad_close");
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
