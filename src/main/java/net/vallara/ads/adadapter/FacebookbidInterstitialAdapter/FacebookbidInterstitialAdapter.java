/*
 * Runs one bidding round and one load for an interstitial through the Facebook ads SDK bidding
 * API. requestBid asks for an INTERSTITIAL bid for the placement's first id; on success it keeps
 * the FBAdBidResponse and reports its price through resultNotifier. load must come after that,
 * because it reports the held bid as won, creates an InterstitialAd for the bid's placement id and
 * loads it from the bid payload. The loaded ad is wrapped in a FacebookbidInterstitialAd and
 * handed on. A bid that is never spent is reported as lost by destroy or by an expiry timer.
 * bidResponse and interstitialAd are written only on the main thread.
 */
package net.vallara.ads.adadapter.FacebookbidInterstitialAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdResult;
import net.vallara.ads.base.AdResultNotifier;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookbidInterstitialAdapter extends AdVendorAdapter implements AdBidder {

    private String logTag = "AcbLog.FacebookbidInterstitialAdapter";
    /**
     * requestBid reports the outcome of each bidding round through this notifier, to the listener
     * given to setBidListener.
     */
    private AdResultNotifier resultNotifier = new AdResultNotifier();
    /**
     * The ad being loaded. It is cleared once it is handed to a FacebookbidInterstitialAd, so
     * destroy only tears down an ad this adapter still owns.
     */
    private InterstitialAd interstitialAd;

    /**
     * The bid won by requestBid and not yet spent. It is null before any bid, after load, after
     * expiry and after destroy; getBidPrice then returns -1.
     */
    private FBAdBidResponse bidResponse;
    private String requestId;

    public FacebookbidInterstitialAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    /**
     * Returns false, and logs an error, only below API level 15 (ICE_CREAM_SANDWICH_MR1).
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void setBidListener(AdResult notifier) {
        resultNotifier.setListener(notifier);
    }

    @Override
    public void onSetup() {
        // Same cache options as the banner adapter except the second value, which is 100 here
        // instead of 20.
        placement.setCacheOptions(3600, 100, 5, 30);
    }

    @Override
    public void load() {
        // Checked before the bid is touched, so a refused load leaves any held bid for a later
        // load or for destroy.
        if( !AdChecker.canLoad(context, placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // load depends on an earlier successful requestBid.
                if(bidResponse == null){
                    notifyLoadFailed(AdErrorFactory.create("FacebookBidInterstitial", "facebook bid response is null"));
                    return;
                }
                // The price is captured now because bidResponse is cleared at the end of this
                // runnable, before onAdLoaded needs it for setPrice.
                final double price = bidResponse.getPrice();
                bidResponse.notifyWin();
                // The ad uses the placement id carried by the bid response.
                interstitialAd = new InterstitialAd(context,bidResponse.getPlacementId());
                // This Handler is created on the main thread, so onAdLoaded's work runs on the
                // main looper.
                final Handler handler = new Handler();
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, final AdError error) {
                        // Closes the trace, then reports the SDK's error message as the load
                        // failure.
                        FirebasePerfTracer.endTrace(requestId);
                        notifyLoadFailed(AdErrorFactory.create("FacebookBidInterstital", error.getErrorMessage()));
                    }

                    @Override
                    public void onAdLoaded(final Ad loadedAd) {
                        FirebasePerfTracer.endTrace(requestId);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AcbLog.isDebugging()) {
                                    AcbLog.debug(logTag, "onAdLoaded(), ad = " + loadedAd);
                                }

                                // interstitialAd is null if destroy ran while the load was in
                                // flight; that case fails with error 20.
                                if (null == interstitialAd || null == loadedAd) {
                                    notifyLoadFailed(AdErrorFactory.create(20));
                                    return;
                                }

                                // The wrapper installs its own listener on the SDK object,
                                // replacing this one.
                                FacebookbidInterstitialAd facebookInterstitialAd = new FacebookbidInterstitialAd(placement, interstitialAd);
                                List<FacebookbidInterstitialAd> list = new ArrayList<FacebookbidInterstitialAd>();
                                facebookInterstitialAd.setPrice((float) price);
                                list.add(facebookInterstitialAd);

                                // Hands ownership to the wrapper, so a later destroy of this
                                // adapter cannot destroy an ad the caller holds.
                                interstitialAd = null;

                                notifyLoaded(list);
                            }
                        });
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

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
                });

                // The timing starts directly before the SDK request.
                markLoadStart();
                requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBIDINTERSTITIAL");
                interstitialAd.loadAdFromBid(bidResponse.getPayload());
                // Spends the bid: getBidPrice returns -1, and neither expiry nor destroy will
                // report it as lost.
                bidResponse = null;

            }
        });


    }

    @Override
    public void destroy() {
        super.destroy();

        // Runs on the main handler. An ad still loading is destroyed, and a bid that was kept but
        // never loaded is reported as lost.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                if(bidResponse != null){
                    bidResponse.notifyLoss();
                    bidResponse = null;
                }
            }
        });
    }

    @Override
    public void requestBid() {
        // Drops any request still pending before a new round starts.
        cancelPendingRequest();

        // The app id is read from adAdapter/facebookbidinterstitial/appid, with an empty default.
        // An empty id, or no placement ids, fails the bid with error 15.
        String appId = RemoteConfig.getString("", new String[]{"adAdapter", "facebookbidinterstitial", "appid"});
        if (TextUtils.isEmpty(appId) || placement.getPlacementIds().length <= 0) {
            resultNotifier.notifyBidFailed(this, AdErrorFactory.create(15));
            return;
        }

        // Stops the timer left by an earlier round.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new CountdownTimer();
        // If no response arrives within getTimeout(), the round fails with error 19.
        countdownTimer.start(new Runnable() {
            @Override
            public void run() {
                resultNotifier.notifyBidFailed(FacebookbidInterstitialAdapter.this, AdErrorFactory.create(19));
            }
        }, getTimeout());

        FBAdBidRequest fbAdBidRequest = new FBAdBidRequest(context, appId, placement.getPlacementIds()[0],FBAdBidFormat.INTERSTITIAL);
        fbAdBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(final FBAdBidResponse response) {
                // The SDK callback is moved to the main thread before any field changes.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A timely response stops the timeout, so the timer cannot report a
                        // failure after this answer.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }

                        if (response.isSuccess()) {
                            bidResponse = response;
                            resultNotifier.notifyBidSucceeded(FacebookbidInterstitialAdapter.this, bidResponse.getPrice());

                            // Give the bid back as lost if it is still unused when it expires
                            countdownTimer = new CountdownTimer();
                            // The delay comes from the key bidresponseexpiretime, defaulting to
                            // 1,800,000.
                            countdownTimer.start(new Runnable() {
                                @Override
                                public void run() {
                                    if(bidResponse != null){
                                        bidResponse.notifyLoss();
                                        bidResponse = null;
                                    }
                                }
                            }, ThreadManager.getInstance().getMainHandler(), RemoteConfig.getInt(1800 * 1000, new String[]{"adAdapter","facebookbidinterstitial","bidresponseexpiretime"}));

                        } else {
                            resultNotifier.notifyBidFailed(FacebookbidInterstitialAdapter.this, AdErrorFactory.create(placement.getVendorName(), "bid Fail"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public double getBidPrice() {
        // -1 signals that no unspent bid is held.
        if (bidResponse == null) {
            return -1;
        } else {
            return bidResponse.getPrice();
        }
    }
}
