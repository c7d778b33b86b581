/*
 * Interstitial adapter that keeps the Dfp interstitial behavior and changes only how the SDK is
 * started, how readiness is judged and the cache options.
 */
package net.vallara.ads.adadapter.AdxInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAdapter;
import net.vallara.ads.adadapter.GoogleAdapterHelper;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.ThreadManager;

public class AdxInterstitialAdapter extends DfpInterstitialAdapter {

    public AdxInterstitialAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context context) {
        return DfpInterstitialAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable callback) {
        // Starts the Google helper directly on the main handler instead of going through the Dfp
        // adapter's start-up.
        GoogleAdapterHelper.initialize(application, callback, ThreadManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isSdkReady() {
        // Counts as ready as soon as the helper reports the SDK available.
        return GoogleAdapterHelper.isAvailable();
    }

    @Override
    public void configure() {
        // Cached for 3600 seconds, with limits 100 and 5 passed to setCacheOptions.
        placement.setCacheOptions(3600, 100, 5);
    }

}
