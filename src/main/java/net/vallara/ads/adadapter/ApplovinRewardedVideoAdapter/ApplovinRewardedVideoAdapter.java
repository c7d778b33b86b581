/*
 * Connects the generic interstitial adapter lifecycle to the AppLovin rewarded-video manager
 * singleton. Readiness comes from the manager's initialized state. Load and cancel go to the
 * manager, keyed by the first placement id, and createAdInstance wraps each result as an
 * ApplovinRewardedVideoAd. Initialization runs on the shared work handler.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.common.util.ThreadManager;

public class ApplovinRewardedVideoAdapter extends AcbInterstitialAdapter implements AdVendorManager.AdapterCallback {
    public ApplovinRewardedVideoAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context context) {
        // Always reports availability; the real setup happens in initializeSDK.
        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // The same work handler is passed for both of the manager's handler arguments.
        ApplovinRewardedVideoManager.getInstance().initialize(application, ThreadManager.getInstance().getWorkHandler(), ThreadManager.getInstance().getWorkHandler(), runnable);
    }

    @Override
    public AdVendorManager.AdInstance createAdInstance(AdPlacement placement) {
        return new ApplovinRewardedVideoAd(placement);
    }

    @Override
    protected boolean isSdkReady() {
        return ApplovinRewardedVideoManager.getInstance().isInitialized();
    }

    @Override
    public void onSetup() {
        this.placement.setCacheOptions(86400, 4, 1);
    }

    @Override
    public void onLoad() {
        // With no placement id, the load fails at once with error 15 instead of indexing an empty
        // array.
        if (this.placement.getPlacementIds().length < 1) {
            this.notifyLoadFailed(AdErrorFactory.create(15));
        } else {
            ApplovinRewardedVideoManager.getInstance().requestAd(this.placement.getPlacementIds()[0], this);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Same guard as onLoad: with no placement id nothing was requested from the manager, so
        // there is nothing to cancel there.
        if (this.placement.getPlacementIds().length > 0) {
            ApplovinRewardedVideoManager.getInstance().cancelRequest(this.placement.getPlacementIds()[0], this);
        }
    }
}
