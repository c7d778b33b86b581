/*
 * Wraps an SDK banner view that has already loaded as a banner ad for the base banner class, with
 * the bid price set by whoever creates it. The constructor takes the view and swaps its listener
 * so that clicks and logged impressions reach the base notify methods. getAdView hands the view
 * out until release, and doRelease tears the view down on the main thread.
 */
package net.vallara.ads.adadapter.FacebookbidBannerAdapter;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookbidBannerAd extends BaseBannerAd {

    private String logTag = "AcbLog.AcbFacebookbidBannerAd";
    private AdView adView;

    public FacebookbidBannerAd(AdPlacement adPlacement, AdView adView) {
        super(adPlacement);
        this.adView = adView;
        // Replaces the listener that was on the view while it loaded, so only clicks and
        // impressions are forwarded from now on.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                AcbLog.v(logTag, "onLoggingImpression");
                notifyImpression();
            }
        });
    }

    @Override
    public View getAdView(Context context) {
        if (adView != null) {
            return adView;
        }
        return null;
    }

    @Override
    protected void doRelease() {
        super.doRelease();

        // The view is destroyed on the main handler. Once this runs the field is null, so
        // getAdView returns null and isInvalid falls back to the base check.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
                }
            }
        });
    }

    @Override
    public boolean isInvalid() {
        AcbLog.v(logTag, "ad is invalidated " + (adView != null && adView.isAdInvalidated()));
        // With a view present, the ad is invalid if the SDK marks it invalidated or the base check
        // says so; with no view only the base rule applies.
        return adView != null
                ? adView.isAdInvalidated() || super.isInvalid()
                : super.isInvalid();
    }
}
