package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.common.util.AcbContext;

/**
 * A 320x480 banner shown as an interstitial on ExpressInterstitialActivity; the banner's clicks and
 * the screen's close are reported as the interstitial's.
 */
public class ExpressInterstitialAd extends AcbInterstitialAd {

    public interface ContentProvider {
        View createView(Activity activity);
    }

    private final BaseBannerAd bannerAd;

    public ExpressInterstitialAd(AdPlacement vendorConfig, BaseBannerAd bannerAd) {
        super(vendorConfig);
        this.bannerAd = bannerAd;
        bannerAd.setClickListener(new BaseBannerAd.AdClickListener() {
            @Override
            public void onAdClicked(BaseBannerAd ad) {
                notifyClicked();
            }
        });
    }

    /**
     * Each call returns a new provider that defers to the banner's createView.
     */
    public ContentProvider getContentProvider() {
        return new ContentProvider() {
            @Override
            public View createView(Activity activity) {
                return bannerAd.createView(activity);
            }
        };
    }

    @Override
    public boolean isExpired() {
        return bannerAd.isExpired();
    }

    @Override
    public void doShow() {
        // The activity takes the ad from this field in onCreate; showing another ad before then
        // replaces it.
        ExpressInterstitialActivity.pendingAd = this;
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        AcbContext.getApplication().startActivity(new Intent(AcbContext.getApplication(), ExpressInterstitialActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onShown() {
        notifyDisplayed();
    }

    /**
     * Closing also releases this ad and its banner.
     */
    void onClosed() {
        notifyClosed();
        release();
    }

    @Override
    public void release() {
        super.release();
        bannerAd.release();
    }
}
