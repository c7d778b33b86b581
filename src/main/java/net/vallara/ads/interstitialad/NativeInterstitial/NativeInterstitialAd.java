package net.vallara.ads.interstitialad.NativeInterstitial;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.util.AcbContext;

/**
 * A native ad shown as an interstitial: full screen on FullAdActivity, its clicks and the screen's
 * close reported as the interstitial's.
 */
public class NativeInterstitialAd extends AcbInterstitialAd {
    private final NativeAd2 nativeAd;

    public NativeInterstitialAd(AdPlacement vendorConfig, NativeAd2 nativeAd) {
        super(vendorConfig);
        this.nativeAd = nativeAd;
        // Every event the native ad reports is counted as a click.
        nativeAd.setAdListener(new NativeAd2.AdListener() {
            @Override
            public void onAdEvent(AcbAd ad) {
                notifyClicked();
            }
        });
    }

    @Override
    public boolean isExpired() {
        return nativeAd.isExpired();
    }

    @Override
    public void doShow() {
        nativeAd.showFullScreen(AcbContext.getApplication(), new NativeAd2.FullAdCallback() {
            @Override
            public void onAdDestroyed(NativeAd2 ad) {
                notifyClosed();
            }
        });
        // Displayed is reported right after the full-screen show is asked for; closed comes when
        // that screen is destroyed.
        notifyDisplayed();
    }

    @Override
    public void release() {
        // Releases the native ad too, so it must not be shown after this.
        super.release();
        nativeAd.release();
    }
}
