/*
 * Loads one full-screen interstitial from the ad SDK for a placement. onLoad checks AdChecker,
 * then on the main thread creates the InterstitialAd from the first placement id, attaches the
 * shared adListener and starts a load under a perf trace. On success the listener hops back to the
 * main thread, wraps the pending ad in a FacebookInterstitialAd and clears the field so the
 * wrapper owns it. onError reports a load failure. release destroys whatever ad this adapter still
 * references.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.AcbLog;

public class FacebookInterstitialAdapter extends AcbInterstitialAdapter
{
    /**
     * Ad of the current request: set inside onLoad's runnable and cleared once handed to a
     * wrapper.
     */
    private InterstitialAd    interstitialAd;

    /**
     * Trace handle started just before loadAd and ended in onAdLoaded or onError.
     */
    private String requestId;

    /**
     * Only onAdLoaded and onError act. Display, dismissal, click and impression events are handled
     * by the wrapper's listener, which replaces this one after a successful load.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener()
    {
        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            FirebasePerfTracer.endTrace(requestId);

            // Wrapping is posted so that it runs on the main thread, the same thread where
            // onLoad's runnable and release touch interstitialAd.
            ThreadManager.getInstance().getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AcbLog.isDebugging())
                    {
                        AcbLog.info("FacebookInterstitialAdapter", "onAdLoaded(), ad = " + ad);
                    }

                    // A null ad argument, or a field cleared in the meantime, turns a reported
                    // success into load failure code 20.
                    if (ad == null || interstitialAd == null)
                    {
                        AcbLog.info("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");

                        notifyLoadFailed(AdErrorFactory.create(20));
                    }
                    else
                    {
                        AcbLog.info("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, Facebook!");

                        FacebookInterstitialAd facebookInterstitialAd = new FacebookInterstitialAd(adPlacement, interstitialAd);
                        ArrayList facebookAds = new ArrayList<>();
                        facebookAds.add(facebookInterstitialAd);
                        // Clearing the field keeps release from destroying the ad that the wrapper
                        // now owns.
                        interstitialAd = null;
                        notifyLoaded(facebookAds);
                    }
                }
            });
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            FirebasePerfTracer.endTrace(requestId);
            // Unlike the success path, failure is reported straight from the SDK callback without
            // posting, and the field keeps the failed ad until release.
            notifyLoadFailed(AdErrorFactory.create("Facebook Interstitial", adError.getErrorMessage()));
        }
        @Override
        public void onInterstitialDismissed(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };

    public FacebookInterstitialAdapter(Context context, AdPlacement adPlacementConfig)
    {
        super(context, adPlacementConfig);
    }

    public static boolean initSDK(Context context)
    {
        // Below API 15 this logs and returns false; API 15 and above return true.
        int sdk_int = Build.VERSION.SDK_INT;

        if (sdk_int < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            AcbLog.info("FacebookInterstitialAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");

            // 最低只能支持Icecreamsandwich_mr1
            return false;
        }

        return true;
    }

    @Override
    public void onSetup() {
        // Limit values are passed through unchanged; their meaning is defined by
        // setCacheOptions.
        adPlacement.setCacheOptions(3600, 100, 5);
    }

    @Override
    public void onLoad()
    {
        // A refusal reports code 14 synchronously, before any runnable is posted.
        if (!AdChecker.canLoad(context, adPlacement.getConfigMap()))
        {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty id array reports code 15 from inside the runnable, so in this
                    // adapter that failure arrives asynchronously rather than from onLoad itself.
                    if (adPlacement.getPlacementIds().length > 0) {
                        interstitialAd = new InterstitialAd(context, adPlacement.getPlacementIds()[0]);
                        interstitialAd.setAdListener(adListener);

                        // The load mark and trace start sit immediately before loadAd, so both
                        // measure only the SDK request.
                        markLoadStart();
                        requestId = FirebasePerfTracer.startTrace("adapter_request_async",
                                    "vendor", "FACEBOOKINTERSTITIAL");
                        interstitialAd.loadAd(CacheFlag.ALL);
                    } else {
                        AcbLog.error("Facebook Interstitial Adapter onLoad() must have plamentId");
                        notifyLoadFailed(AdErrorFactory.create(15));
                    }
                } catch (Throwable t) {
                    // The try covers ad creation, listener setup, tracing and loadAd; any
                    // Throwable becomes code 9 carrying the stack trace text.
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (t == null ? "exception=null" : Log.getStackTraceString(t))));
                }
            }
        });
    }

    @Override
    public void release() {
        super.release();

        // Runs after the base release. Only an ad not yet handed to a wrapper is still referenced
        // here, so delivered ads are not destroyed.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                }
            }
        });
    }


}
