/*
 * Wraps one loaded MoPub interstitial as an AcbInterstitialAd that expires after 60 seconds. The
 * adapter creates it only after a successful load, and from then on this ad owns the interstitial.
 * doShow installs a listener that turns MoPub's shown, clicked and dismissed callbacks into the
 * base class's notify calls. release detaches that listener before it destroys the interstitial.
 */
package net.vallara.ads.adadapter.MopubInterstitialAdapter;

import android.text.format.DateUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class MopubInterstitialAd extends AcbInterstitialAd {

    private MoPubInterstitial interstitial;

    MopubInterstitialAd(AdPlacement placement, MoPubInterstitial interstitial) {
        super(placement);
        this.interstitial = interstitial;
        // 60 * 1000 ms gives 60000, which fits in an int without loss.
        expireTimeMillis = (int) (60 * DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void doShow() {
        AcbLog.info("AcbMopubInterstitialAd", "show(), interstitialAd = " + this.interstitial);
        if (this.interstitial == null) {
            return;
        }

        AcbLog.info("AcbMopubInterstitialAd", "showAd(), interstitialAd.isReady() = " + this.interstitial.isReady());
        // If the interstitial is not ready, the call simply returns: nothing is shown and neither
        // display nor failure is notified.
        if (this.interstitial.isReady()) {
            // Setting a listener here replaces the one the adapter installed for loading, so any
            // load or fail callback that arrives from now on is ignored.
            this.interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {

                }

                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode moPubErrorCode) {

                }

                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    AcbLog.info("AcbMopubInterstitialAd", "onInterstitialShown(), Ad shown");
                    MopubInterstitialAd.this.notifyDisplayed();
                }

                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    AcbLog.info("AcbMopubInterstitialAd", "onInterstitialClicked(), Ad clicked");
                    MopubInterstitialAd.this.notifyClicked();
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    AcbLog.info("AcbMopubInterstitialAd", "onInterstitialDismissed(), Ad close");
                    MopubInterstitialAd.this.notifyClosed();
                }
            });
            this.interstitial.show();
        }
    }

    @Override
    public void release() {
        super.release();

        if (this.interstitial != null) {
            // The listener is cleared before destroy so that no MoPub callback can reach this
            // already released ad.
            this.interstitial.setInterstitialAdListener(null);
            this.interstitial.destroy();
        }
    }
}
