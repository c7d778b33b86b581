/*
 * Loads one banner from the ad SDK for a placement and hands it back as a FacebookBannerAd. onLoad
 * first checks the placement ids and AdChecker. Then, on the main thread, it maps the configured
 * size to an SDK size, builds the AdView, attaches a load listener and starts the request under a
 * perf trace. On success the pending adView field is passed into the wrapper and cleared, so
 * ownership moves to the ad. release destroys only a view still held here, meaning one whose load
 * has not completed.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookBannerAdapter extends AcbExpressAdapter {

    /**
     * Trace handle returned by startTrace and ended in onAdLoaded or onError.
     */
    private String             requestId;
    /**
     * View of the request in flight. It is non-null from its creation in onLoad until it is handed
     * to a wrapper or destroyed by release, and it is written only inside main-handler runnables.
     */
    private AdView             adView      = null;

    public FacebookBannerAdapter(Context context, AdPlacement adPlacementConfig)
    {
        super(context, adPlacementConfig);
    }

    /**
     * Returns false below API 15 (ICE_CREAM_SANDWICH_MR1) and true otherwise; for example, API 14
     * gives false and API 16 gives true.
     */
    public static boolean initSDK(Context context)
    {
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        // 最低只能支持 Android 4.0.3 (API 15)
        if (sdk_int < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            AcbLog.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }

        return true;
    }

    @Override
    public void onSetup()
    {
        // Request restriction values are passed through as given; their meaning is defined by
        // setCacheOptions.
        adPlacement.setCacheOptions(3600,20,5,30);
    }

    @Override
    public void onLoad()
    {
        // An empty placement id array fails at once with code 15. Only index 0 is used as the
        // placement, and index 1 is used only as an optional test device.
        if (adPlacement.getPlacementIds().length < 1)
        {
            AcbLog.error("FacebookBanner Adapter onLoad() must have PlacementId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }

        // AdChecker decides from the context and the placement's config map; a refusal reports
        // code 14 synchronously, before anything is posted.
        if (!AdChecker.canLoad(context, adPlacement.getConfigMap()))
        {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        // Every step that creates or touches the AdView runs in this main-handler runnable, so
        // onLoad returns before loading starts and any later failure arrives asynchronously.
        ThreadManager.getInstance().getMainHandler().post(new Runnable()
                                   {
                                    @Override
                                    public void run()
                                    {
                                        AdPlacementConfig.AdSizeInfo sizeinfo = ((AdPlacementConfig) adPlacement).getAdSize();
                                        AdSize facebookAdSize;
                                        // Only two exact sizes are accepted: 300x250 maps to the
                                        // rectangle size and 320x50 to the banner size. Anything
                                        // else, such as 320x100, fails with code 16 before any
                                        // view is created.
                                        if (sizeinfo.getWidth() == 300 && sizeinfo.getHeight() == 250)
                                        {
                                            facebookAdSize = AdSize.RECTANGLE_HEIGHT_250;
                                        }
                                        else if (sizeinfo.getWidth() == 320 && sizeinfo.getHeight() == 50)
                                        {
                                            facebookAdSize = AdSize.BANNER_HEIGHT_50;
                                        }
                                        else
                                        {
                                            notifyLoadFailed(AdErrorFactory.create(16));
                                            return;
                                        }

                                        adView = new AdView(context, adPlacement.getPlacementIds()[0], facebookAdSize);
                                        adView.setAdListener(new AdListener()
                           {
                               @Override
                               public void onAdLoaded(Ad ad) {
                                   // The trace ends at once, but building the wrapper is posted to
                                   // the main handler again; if release ran in between and cleared
                                   // adView, the runnable returns without notifying.
                                   FirebasePerfTracer.endTrace(requestId);
                                   ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                       @Override
                                       public void run() {
                                           if (adView == null) {
                                               return;
                                           }
                                           List facebookAds = new ArrayList<>();
                                           facebookAds.add(new FacebookBannerAd(adPlacement, adView));
                                           // Clearing the field hands the view to the wrapper, so
                                           // a later adapter release does not destroy the ad just
                                           // delivered.
                                           adView = null;
                                           notifyLoaded(facebookAds);
                                       }
                                   });
                               }

                               @Override
                               public void onError(Ad ad, AdError adError) {
                                   // Ends the trace and reports the SDK's message under a
                                   // "Facebook Banner" label; adView is not destroyed or cleared
                                   // here.
                                   FirebasePerfTracer.endTrace(requestId);
                                   AcbLog.debug(FacebookBannerAdapter.class.getName(), "adLoader onFailure : " + adError.getErrorMessage());
                                   notifyLoadFailed(AdErrorFactory.create("Facebook Banner", adError.getErrorMessage()));
                               }

                               @Override
                               public void onAdClicked(Ad ad) {}

                               @Override
                               public void onLoggingImpression(Ad ad) {}
                           });

                                      // 第二个 id 用作测试设备
                                      if (AcbLog.isDebugging() && adPlacement.getPlacementIds().length > 1 && !TextUtils.isEmpty(adPlacement.getPlacementIds()[1])) {
                                          // Skipped unless debug logging is on, so the second id
                                          // is registered as a test device only in debugging
                                          // builds.
                                          AdSettings.addTestDevice(adPlacement.getPlacementIds()[1]);
                                      }

                                      try {
                                          // Any Throwable from these three calls is reported as
                                          // code 9 with its full stack trace text instead of
                                          // escaping the runnable.
                                          markLoadStart();
                                          requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBANNER");
                                          adView.loadAd();
                                      } catch (Throwable t){
                                          notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (t == null ? "exception=null" : Log.getStackTraceString(t))));
                                      }
                                   }
                               }
        );
    }

    @Override
    public void release() {
        super.release();
        // The base release runs first. A view still held here is destroyed on the main thread,
        // while a view already handed to a FacebookBannerAd has been cleared from the field and is
        // left alone.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
                }
            }
        });
    }


}
