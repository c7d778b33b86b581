/*
 * Wraps a loaded PublisherAdView as a banner ad. The view itself is returned as the ad view, and
 * the ad opening is reported as a click. Release tears the view down on the main thread.
 */
package net.vallara.ads.adadapter.DfpBannerAdapter;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.common.util.ThreadManager;

public class DfpBannerAd extends BaseBannerAd {
    private PublisherAdView adView;

    public DfpBannerAd(AdPlacement placement, PublisherAdView publisherAdView) {
        super(placement);
        this.adView = publisherAdView;
        // Replaces the listener set during loading, so the adapter's load callbacks stop once the
        // view belongs to this ad.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                DfpBannerAd.this.notifyClicked();
            }
        });
    }

    @Override
    public View getAdView(Context context) {
        return this.adView;
    }

    @Override
    protected void doRelease() {
        // Destruction is posted to the main thread, so super.doRelease runs before the view is
        // destroyed. The null check makes a second release do nothing.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (DfpBannerAd.this.adView != null) {
                    DfpBannerAd.this.adView.setAdListener(null);
                    DfpBannerAd.this.adView.destroy();
                    DfpBannerAd.this.adView = null;
                }

            }
        });
        super.doRelease();
    }
}
