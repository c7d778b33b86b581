/*
 * Interstitial ad object for one placement. It passes show and release to the shared
 * ApplovinInterstitialManager under the placement's first id, handing itself along with the id.
 * The manager's displayed, clicked and closed callbacks come back here and are relayed to the base
 * class notifications.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinInterstitialAd extends AcbInterstitialAd implements AdVendorManager.AdInstance {

    public ApplovinInterstitialAd(AdPlacement adPlacement) {
        super(adPlacement);
    }

    @Override
    public void doShow() {
        // Assumes the placement has at least one id; an empty list throws here, as in release.
        AcbLog.debug("AcbApplovinInterstitialAd", "showAd: " + this.placement.getPlacementIds()[0]);
        ApplovinInterstitialManager.getInstance().showAd(this.placement.getPlacementIds()[0], this);
    }

    @Override
    public void onRewarded() {

    }

    @Override
    public void release() {
        super.release();
        AcbLog.debug("AcbApplovinInterstitialAd", "on Ad released");
        // This runs after the base release. The manager's release path forgets the cached ad for
        // this zone, so a later show on the same id renders nothing until a new load.
        ApplovinInterstitialManager.getInstance().releaseAd(this.placement.getPlacementIds()[0], this);
    }

    @Override
    public void onAdDisplayed() {
        // Each of these callbacks only forwards to the matching base class notification.
        notifyDisplayed();
    }

    @Override
    public void onAdClicked() {
        notifyClicked();
    }

    @Override
    public void onAdClosed() {
        notifyClosed();
    }
}
