/*
 * Wraps an already loaded banner view as a ready ad. The constructor takes over the view's
 * listener so that impression and click callbacks reach the base class notifications. getAdView
 * hands that same view to whoever displays it, and doRelease destroys it later on the main thread.
 * Expiry combines the view's own invalidation flag with the base class expiry.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.AcbLog;

public class FacebookBannerAd  extends BaseBannerAd
{
    private AdView adView;

    public FacebookBannerAd(AdPlacement adPlacementConfig, AdView adView)
    {
        super(adPlacementConfig);

        this.adView = adView;
        // Load and error callbacks are left empty because loading finished before this object was
        // built; only impressions and clicks are forwarded.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                notifyImpression();
            }
            @Override
            public void onError(Ad ad, AdError adError) {}
            @Override
            public void onAdLoaded(Ad ad) {}
            @Override
            public void onAdClicked(Ad ad)
            {
                notifyClicked();
            }
        });
    }

    @Override
    public View getAdView(Context context)
    {
        return adView;
    }

    @Override
    protected void doRelease()
    {
        super.doRelease();
        // Destruction is posted to the main handler rather than done inline, and the null check
        // inside the runnable turns a second release into a no-op.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
        @Override
        public void run()
        {
            if (adView != null)
            {
                adView.destroy();
                adView.setAdListener(null);
                adView = null;
            }
        }
            });
    }

    @Override
    public boolean isExpired()
    {
        if (adView != null) {
            AcbLog.debug("AcbFacebookBannerAd", "ad is invalidated " + adView.isAdInvalidated());
            // True when either the SDK reports the view invalidated or the base expiry rule fires.
            return (adView.isAdInvalidated() || super.isExpired());
        }
        return super.isExpired();
    }
}
