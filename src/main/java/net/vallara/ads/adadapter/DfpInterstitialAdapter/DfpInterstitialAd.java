/*
 * Wraps an already loaded PublisherInterstitialAd so the base interstitial class can show it and
 * receive its lifecycle events. doShow installs an AdListener that turns the SDK's impression,
 * click, open and close callbacks into the base class's notify calls, passes the mute setting to
 * the helper, then shows the ad. The wrapped ad is shared by that listener's close handler and
 * release; whichever runs first detaches the listener and drops the reference.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

/**
 * Dfp Interstitial Ad
 */

public class DfpInterstitialAd extends AcbInterstitialAd {
    private final static String tag = "DfpInterstitialAd";
    /**
     * Handed over by the adapter once loading succeeds; set to null when the ad closes or this
     * object is released.
     */
    private PublisherInterstitialAd interstitialAd;

    public DfpInterstitialAd(AdPlacement placement, PublisherInterstitialAd interstitialAd) {
        super(placement);
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void doShow() {
        try{
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdImpression() {
                    notifyImpression();
                }

                @Override
                public void onAdClicked() {
                    // Only the base notification is sent; onAdLeftApplication below just logs, so
                    // a click is counted once.
                    super.onAdClicked();
                    notifyClicked();
                    AcbLog.debug(tag, "Ad Clicked");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    AcbLog.debug(tag, "Ad Clicked onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing ends this ad's use: notifyClosed is sent first, then the same
                    // listener detach and reference clear that release performs.
                    notifyClosed();
                    AcbLog.debug(tag, "Ad Closed");
                    if (interstitialAd != null) {
                        interstitialAd.setAdListener(null);
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AcbLog.debug(tag, "Ad Display");
                    // Display is reported from onAdOpened, when the full-screen ad appears,
                    // separately from the impression reported by onAdImpression.
                    notifyDisplayed();
                }
            });
            // The mute state is handed to the helper immediately before show, so the value in
            // effect at display time is this ad's isMuted.
            GoogleAdapterHelper.setMuted(isMuted());
            interstitialAd.show();
        }catch (Throwable e){

        }

    }

    @Override
    public void release() {
        AcbLog.debug(tag, "Ad doRelease");
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        // Local cleanup happens before the base class release.
        super.release();
    }
}
