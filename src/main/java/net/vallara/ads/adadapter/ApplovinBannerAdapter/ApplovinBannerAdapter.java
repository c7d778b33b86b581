/*
 * Loads one AppLovin banner or medium rectangle view and hands it to the base class as a single
 * banner ad. loadAd checks the ids and the load checker, then builds the view on the main handler,
 * attaches the load listener and starts both the request and a trace. On success the view moves
 * into an ApplovinBannerAd and the adapter drops its reference, so cancel destroys the view only
 * while the adapter still holds it. The adView and requestId fields are shared by loadAd, the
 * listener and cancel.
 */
package net.vallara.ads.adadapter.ApplovinBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AppLovinAdapterHelper;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class ApplovinBannerAdapter extends AcbExpressAdapter {

    private static String logTag = "ApplovinBannerAdapter";
    /**
     * View of the load in progress; it becomes null after a successful load, once the ad owns it.
     */
    private AppLovinAdView adView;
    private String requestId;

    public ApplovinBannerAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    private void setAdListener() {
        // Called right after each new view is built in loadAd, so adView is non-null here.
        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                FirebasePerfTracer.endTrace(requestId);
                AcbLog.debug(logTag, "Banner loaded" + Looper.myLooper().getThread().getName());
                List ads = new ArrayList<>();
                ads.add(new ApplovinBannerAd(placement, adView));
                // Clearing the listener and the field hands the view over to the ad, so a later
                // cancel won't destroy a view the ad now shows.
                adView.setAdLoadListener(null);
                adView = null;
                notifyLoaded(ads);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                FirebasePerfTracer.endTrace(requestId);
                AcbLog.debug(logTag, "Banner failed to load with error code " + errorCode);
                // On failure adView keeps the view, so a later cancel still destroys it.
                notifyLoadFailed(AdErrorFactory.create("ApplovinBanner", AppLovinAdapterHelper.describeError(errorCode)));
            }
        });
    }

    public static boolean initSDK(Context context) {
        // No class or version checks are made; the SDK always counts as usable.
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        // AppLovin starts on the work handler, while the Google adapters here use the main
        // handler.
        AppLovinAdapterHelper.initialize(application, callback, ThreadManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkReady() {
        return AppLovinAdapterHelper.isInitialized();
    }

    @Override
    public void configure() {
        this.placement.setCacheOptions(3600, 4, 1);
    }

    @Override
    public void loadAd() {
        // Missing ids fail with code 15 and a refusal from the checker fails with code 14, both
        // before anything is posted.
        if (placement.getPlacementIds().length <= 0) {
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        } else if (!AdChecker.canLoad(this.context, this.placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        // The view is built and loaded on the main handler, since Android views belong to the main
        // thread.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AppLovinAdSize size;
                // The placement must be an AdPlacementConfig for this cast. Only a height of
                // exactly 50 gives BANNER; any other height, such as 250, gives MREC.
                if (((AdPlacementConfig) placement).getAdSize().getHeight() == 50) {
                    size = AppLovinAdSize.BANNER;
                } else {
                    size = AppLovinAdSize.MREC;
                }
                adView = new AppLovinAdView(size, placement.getPlacementIds()[0], context);
                setAdListener();
                // Full width; the height is the size's dp value in pixels, e.g. 50dp at
                // density 3 gives 150px.
                adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(context, size.getHeight())));
                // The load is marked just before loadNextAd, so the start time and the trace cover
                // only the request.
                markLoadStart();
                requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "APPLOVINBANNER");
                adView.loadNextAd();
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Destruction is posted to the same main handler that builds the view, so it runs after
        // any load post queued earlier.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setAdLoadListener(null);
                    adView.destroy();
                }
            }
        });
    }

}
