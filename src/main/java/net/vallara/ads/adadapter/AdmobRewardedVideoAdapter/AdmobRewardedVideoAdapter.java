/*
 * Checks that the Google rewarded video classes exist, starts the shared manager, and hands each
 * load to it. The SDK counts as ready once the manager is initialized, and each loaded ad becomes
 * an AdmobRewardedAd. Loading needs at least one placement id. Cancel forwards to the manager
 * after the base cancel.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdVendorManager;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class AdmobRewardedVideoAdapter extends AdVendorAdapter implements AdVendorManager.AdapterCallback {

    public AdmobRewardedVideoAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    public static boolean initSDK(Context context) {

        // A linkage error here means the Google ads classes are not available
        try {
            // Touching the class objects makes the VM load them, so a missing SDK surfaces as an
            // Error, such as NoClassDefFoundError, caught below.
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }

        // API levels below Gingerbread are refused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            AcbLog.info("AdmobRewardAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        if (!initSDK(application)) {
            // When the SDK can't be used the callback still runs right away, so the caller is not
            // left waiting.
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Passes the main handler and a Handler bound to the calling thread's Looper; new
        // Handler() throws if the calling thread has no Looper.
        AdmobRewardManager.getInstance().initialize(application,
                ThreadManager.getInstance().getMainHandler(), new Handler(), callback);
    }


    @Override
    public AdVendorManager.AdInstance createAdInstance(AdPlacement adPlacement) {
        return new AdmobRewardedAd(adPlacement);
    }

    @Override
    protected boolean isSdkReady() {
        return AdmobRewardManager.getInstance().isInitialized();
    }

    @Override
    public void configure() {
        placement.setCacheOptions(1800, -1, -1);
    }

    @Override
    public void loadAd() {
        // An empty id list fails with error code 15 before the manager is involved, because the
        // manager reads index 0 without checking.
        if (placement.getPlacementIds().length <= 0) {
            AcbLog.error("Admob reward Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        AdmobRewardManager.getInstance().requestAd(AdmobRewardManager.rewardAdKey, this);
    }

    @Override
    public void cancel() {
        super.cancel();
        AcbLog.debug("AdmobRewardAdapter", "Admob reward adapter cancelled");
        AdmobRewardManager.getInstance().cancelRequest(AdmobRewardManager.rewardAdKey, this);
    }

    public AdPlacement getConfig() {
        return placement;
    }

}
