/*
 * Wraps one loaded AdMob interstitial so the shared interstitial base class can show it and
 * receive its lifecycle events. The constructor attaches a listener that forwards the SDK's close,
 * leave-application, open and impression callbacks to the matching base-class notify methods.
 * doShow shows the ad only when the SDK reports it loaded, applying this ad's mute setting first.
 * release detaches the listener and drops the SDK object, which turns any later doShow into a
 * no-op.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class AdmobInterstitialAd extends AcbInterstitialAd {
    protected InterstitialAd interstitialAd;

    public AdmobInterstitialAd(AdPlacement placement, InterstitialAd ad) {
        super(placement);
        interstitialAd = ad;
        // Field initializers run before this constructor body, so adListener is already non-null
        // here and callbacks are wired from the moment the wrapper exists.
        interstitialAd.setAdListener(adListener);
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            AcbLog.info("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");
            notifyClosed();
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.info("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");
            // Leaving the application is the only signal treated as a click.
            notifyClicked();
        }

        @Override
        public void onAdOpened() {
            AcbLog.info("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");
            notifyDisplayed();
        }

        @Override
        public void onAdImpression() {
            notifyImpression();
        }
    };

    @Override
    public void doShow() {
        AcbLog.info("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        // Does nothing once release has run, because the reference is cleared there.
        if (interstitialAd == null) {
            return;
        }
        AcbLog.info("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isLoaded());
        // An ad that is not yet loaded is skipped silently, with no failure reported.
        if (interstitialAd.isLoaded()) {
            // Muting goes through the shared helper just before show, so the current ad's setting
            // is the one in effect.
            GoogleAdapterHelper.setMuted(isMuted());
            interstitialAd.show();
        }
    }

    @Override
    public void release() {
        // Clearing the SDK listener means late SDK callbacks can no longer reach the notify
        // methods after release.
        super.release();

        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            adListener = null;
            interstitialAd = null;
        }
    }
}
