/*
 * Adapter that loads interstitials for a placement through the shared ApplovinInterstitialManager.
 * Readiness is the manager's initialized flag, so initializeSDK has to have completed before loads
 * go ahead. Loads and cancels go to the manager under the placement's first id, with this adapter
 * as the callback. Each ad object it creates is an ApplovinInterstitialAd bound to the same
 * placement.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.common.util.ThreadManager;

public class ApplovinInterstitialAdapter extends AcbInterstitialAdapter implements AdVendorManager.AdapterCallback {
    private static boolean sdkInitialized = false;

    public static boolean initSDK(Context applicationContext) {
        return true;
    }

    /**
     * Both handler arguments get the main-thread handler from ThreadManager. The finished runnable
     * is passed through to the manager's init.
     */
    public static void initializeSDK(Application application, Runnable initFinishedRunnable) {
        ApplovinInterstitialManager.getInstance().initialize(application,
                ThreadManager.getInstance().getMainHandler(), ThreadManager.getInstance().getMainHandler(),
                initFinishedRunnable);
    }
    public ApplovinInterstitialAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);
    }

    @Override
    public AdVendorManager.AdInstance createAdInstance(AdPlacement adPlacement) {
        return new ApplovinInterstitialAd(adPlacement);
    }

    @Override
    protected boolean isSdkReady() {
        return ApplovinInterstitialManager.getInstance().isInitialized();
    }

    @Override
    public void onSetup() {
        this.adPlacement.setCacheOptions(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        // An empty id list fails the load at once with error 15, before the [0] index below is
        // reached.
        if (this.adPlacement.getPlacementIds().length <= 0) {
            notifyLoadFailed(AdErrorFactory.create(15));
        } else {
            ApplovinInterstitialManager.getInstance().requestAd(this.adPlacement.getPlacementIds()[0], this);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // This uses the same guard as onLoad, so cancelling a placement with no ids skips the
        // manager. The base cancel still runs either way.
        if (this.adPlacement.getPlacementIds().length > 0) {
            ApplovinInterstitialManager.getInstance().cancelRequest(this.adPlacement.getPlacementIds()[0], this);
        }
    }
}
