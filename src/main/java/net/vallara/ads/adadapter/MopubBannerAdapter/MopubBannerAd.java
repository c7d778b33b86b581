/*
 * Wraps a loaded MoPubView as a banner ad whose view is the MoPubView itself. The constructor
 * replaces the adapter's load listener with one that forwards only clicks, through notifyClicked.
 * doRelease removes the listener and destroys the view on the main thread.
 */
package net.vallara.ads.adadapter.MopubBannerAdapter;

import android.content.Context;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.common.util.ThreadManager;

public class MopubBannerAd extends BaseBannerAd {
    private MoPubView mopubView;
    public MopubBannerAd(AdPlacement adPlacement ,MoPubView mopubView) {
        super(adPlacement);
        this.mopubView = mopubView;

        this.mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {


            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                notifyClicked();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });
    }

    @Override
    public View getAdView(Context context) {
        // Returns the same view on every call, ignoring the context; after release it returns
        // null.
        return mopubView;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Clearing the field after destroy means a second posted release finds null and does
        // nothing.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mopubView != null) {
                    mopubView.setBannerAdListener(null);
                    mopubView.destroy();
                    mopubView = null;
                }
            }
        });
    }
}
