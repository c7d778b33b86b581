/*
 * Wraps a loaded SDK interstitial as an interstitial ad for the base class. The constructor points
 * the SDK object's listener at adListener, which forwards display, dismissal, clicks and
 * impressions to the base notify methods. show shows the ad only once the SDK reports it loaded,
 * and release also destroys the SDK object.
 */
package net.vallara.ads.adadapter.FacebookbidInterstitialAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class FacebookbidInterstitialAd extends AcbInterstitialAd {

    public static String tag;

    private String logTag = "AcbLog.AcbFacebookbidInterstitialAd";

    private InterstitialAd interstitialAd;

    /**
     * Package-private, so only code in this package creates it; here that is the adapter's
     * onAdLoaded, after the SDK reports the ad loaded.
     */
    FacebookbidInterstitialAd(AdPlacement adPlacement, InterstitialAd interstitialAd) {
        super(adPlacement);
        this.interstitialAd = interstitialAd;
        // Field initializers run before the constructor body, so adListener is already set here;
        // it replaces the listener used while loading.
        interstitialAd.setAdListener(adListener);
    }

    @Override
    public void show() {
        if (interstitialAd == null) {
            return;
        }
        // Calling show on an ad that has not finished loading does nothing.
        if(interstitialAd.isAdLoaded()){
            interstitialAd.show();
        }
    }

    @Override
    public void release() {
        super.release();
        interstitialAd.destroy();
    }

    /**
     * The load callbacks stay empty because the ad has already loaded by the time this listener is
     * installed.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            notifyClosed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            notifyDisplayed();
        }

        @Override
        public void onAdClicked(Ad ad) {
            notifyClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyImpression();
        }

    };

    @Override
    public boolean isInvalid() {
        AcbLog.v(logTag, "ad is bidinvalidated " + interstitialAd.isAdInvalidated());
        // The ad is invalid if the SDK marks it invalidated or the base check says so.
        return interstitialAd != null
                ? interstitialAd.isAdInvalidated() || super.isInvalid()
                : super.isInvalid();
    }
}
