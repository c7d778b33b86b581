/*
 * Rewarded video adapter that reuses the AdMob rewarded video adapter, delegating SDK readiness
 * and both SDK initialization entry points to it unchanged, and overriding only configure to set
 * the placement's cache options.
 */
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.base.AdPlacement;

public class DfpRewardedVideoAdapter extends AdmobRewardedVideoAdapter {
    @Override
    protected boolean isSdkReady() {
        return super.isSdkReady();
    }

    public DfpRewardedVideoAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context application) {
        return AdmobRewardedVideoAdapter.initSDK(application);
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        AdmobRewardedVideoAdapter.initializeSDK(application, runnable);
    }

    @Override
    public void configure() {
        // super.configure is not called, so these cache options are the only configuration applied
        // here.
        placement.setCacheOptions(1800, -1, -1);
    }
}
