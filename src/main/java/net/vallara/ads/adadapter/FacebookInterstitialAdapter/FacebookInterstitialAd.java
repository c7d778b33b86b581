/*
 * Wraps a loaded interstitial so the base class can show it and learn of its lifecycle. The
 * constructor installs this class's listener, which turns display, dismissal, click and impression
 * callbacks into base notifications. doShow calls the SDK show only when the ad reports itself
 * loaded. isExpired adds the SDK invalidation flag to the base expiry.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class FacebookInterstitialAd extends AcbInterstitialAd
{
    private InterstitialAd interstitialAd;

    public FacebookInterstitialAd(AdPlacement adPlacementConfig, InterstitialAd interstitialAd)
    {
        super(adPlacementConfig);

        this.interstitialAd = interstitialAd;
        // The adListener field initializer runs before this constructor body, so the listener is
        // non-null when installed here; it replaces the listener the loading adapter had set.
        this.interstitialAd.setAdListener(adListener);
    }

    @Override
    public void doShow()
    {
        AcbLog.info("AcbFBInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        // A null ad returns silently, and an ad that is not loaded is also skipped without a
        // failure notification; only a thrown Throwable reports code 9.
        if (interstitialAd == null) {
            return;
        }

        AcbLog.info("AcbFBInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isAdLoaded());
        try {
            if (interstitialAd.isAdLoaded())
            {
                interstitialAd.show();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            notifyShowFailed(AdErrorFactory.create(9));
        }
    }

    @Override
    public boolean isExpired()
    {
        if (interstitialAd != null) {
            AcbLog.debug("AcbFBInterstitialAd", "ad is invalidated " + interstitialAd.isAdInvalidated());
            return (interstitialAd.isAdInvalidated() || super.isExpired());
        }
        return super.isExpired();
    }

    private InterstitialAdListener adListener = new InterstitialAdListener()
    {
        // Load results need no handling here because loading completed in the adapter before this
        // object was created.
        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onInterstitialDisplayed(Ad ad)
        {
            AcbLog.info("AcbFBInterstitialAd", "onInterstitialDisplayed(), Ad display");
            notifyDisplayed();
        }
        @Override
        public void onInterstitialDismissed(Ad ad)
        {
            AcbLog.info("AcbFBInterstitialAd", "onInterstitialDismissed(), user closed the Ad");
            notifyClosed();
        }

        @Override
        public void onAdClicked(Ad ad)
        {
            AcbLog.info("AcbFBInterstitialAd", "onAdClicked(), user click the Ad");
            notifyClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Impressions come from the SDK's logging callback, separately from the display
            // callback above.
            notifyImpression();
        }
    };
}
