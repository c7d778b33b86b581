/*
 * Banner ad that wraps an already loaded AppLovin view, reports its clicks through the base class
 * and tears the view down on release.
 */
package net.vallara.ads.adadapter.ApplovinBannerAdapter;

import android.content.Context;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinBannerAd extends BaseBannerAd {

    private AppLovinAdView adView;

    public ApplovinBannerAd(AdPlacement placement, AppLovinAdView adView) {
        super(placement);
        this.adView = adView;
        // The click listener is attached in the constructor, so clicks count from the moment the
        // view is handed over.
        adView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                AcbLog.debug("AcbApplovinBannerAd", "Banner Clicked");
                notifyClicked();
            }
        });
    }

    @Override
    public View getAdView(Context context) {
        return adView;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // The listener is cleared before destroy, so no click reaches an ad that is already
        // released.
        if (adView != null) {
            adView.setAdClickListener(null);
            adView.destroy();
        }
    }

}
