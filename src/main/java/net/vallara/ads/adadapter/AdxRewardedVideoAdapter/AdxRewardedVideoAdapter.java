/*
 * Rewarded video adapter that takes its SDK checks, start-up and readiness unchanged from the Dfp
 * rewarded adapter and sets only its own cache options.
 */
package net.vallara.ads.adadapter.AdxRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpRewardedVideoAdapter.DfpRewardedVideoAdapter;
import net.vallara.ads.base.AdPlacement;

public class AdxRewardedVideoAdapter extends DfpRewardedVideoAdapter {


    public AdxRewardedVideoAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context context) {
        return DfpRewardedVideoAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable callback) {
        DfpRewardedVideoAdapter.initializeSDK(application, callback);
    }

    @Override
    protected boolean isSdkReady() {
        // Adds nothing to the parent check.
        return super.isSdkReady();
    }

    @Override
    public void configure() {
        // Cache options 1800, -1, -1, the same values the AdMob rewarded adapter sets.
        placement.setCacheOptions(1800, -1, -1);
    }
}
