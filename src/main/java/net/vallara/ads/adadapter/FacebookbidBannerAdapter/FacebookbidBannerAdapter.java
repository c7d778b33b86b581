/*
 * Runs one bidding round and one load for a banner through the Facebook ads SDK bidding API.
 * requestBid asks for a bid for the placement's first id; on success it keeps the FBAdBidResponse
 * and reports its price through resultNotifier. load must come after that, because it spends the
 * held bid: it reports a win, creates an AdView of the matching size and loads it from the bid
 * payload. The loaded view is wrapped in a FacebookbidBannerAd and handed on. A bid that is never
 * spent is reported as lost by destroy or by an expiry timer. bidResponse and adView are written
 * only in code running on the main thread.
 */
package net.vallara.ads.adadapter.FacebookbidBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdResult;
import net.vallara.ads.base.AdResultNotifier;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookbidBannerAdapter extends AdVendorAdapter implements AdBidder {

    /**
     * Used as the tag for the debug log lines in onAdLoaded.
     */
    private String logTag = "AcbLog.FacebookbidBannerAdapter";
    /**
     * requestBid reports the outcome of each bidding round through this notifier, to the listener
     * given to setBidListener.
     */
    private AdResultNotifier resultNotifier = new AdResultNotifier();

    /**
     * The view being loaded. It is set in load and cleared once it is handed to a
     * FacebookbidBannerAd, so destroy only tears down a view this adapter still owns.
     */
    private AdView adView;

    /**
     * The bid won by requestBid and not yet spent. It is null before any bid, after load consumes
     * it, after expiry and after destroy; getBidPrice returns -1 in each of these cases.
     */
    private FBAdBidResponse bidResponse;
    /**
     * Trace handle from FirebasePerfTracer.startTrace, ended by whichever load callback fires
     * first.
     */
    private String requestId;

    public FacebookbidBannerAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }

    /**
     * Returns false, and logs an error, only below API level 15 (ICE_CREAM_SANDWICH_MR1); any
     * later version passes.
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
        placement.setCacheOptions(3600, 20, 5, 30);
    }

    @Override
    public void load() {

        // Checked before the bid is touched, so a refused load leaves any held bidResponse in
        // place for a later load, or for destroy to report as lost.
        if( !AdChecker.canLoad(context, placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // load depends on an earlier successful requestBid; without a held bid there is
                // nothing to load from.
                if(bidResponse == null){
                    notifyLoadFailed(AdErrorFactory.create("FacebookBidBanner", "facebook bid response is null"));
                    return;
                }

                // The price is captured now because bidResponse is cleared at the end of this
                // runnable, well before onAdLoaded runs and needs the price for setPrice.
                final double price = bidResponse.getPrice();
                bidResponse.notifyWin();

                final AdPlacementConfig.AdSizeInfo adSizeInfo = ((AdPlacementConfig) placement).getAdSize();
                AdSize adSize;

                // These are the same two sizes requestBid accepts: 300x250 maps to
                // RECTANGLE_HEIGHT_250 and 320x50 to BANNER_HEIGHT_50. A size such as 728x90 fails
                // with error 16.
                if (300 == adSizeInfo.getWidth() && 250 == adSizeInfo.getHeight()) {
                    adSize = AdSize.RECTANGLE_HEIGHT_250;
                } else if (320 == adSizeInfo.getWidth() && 50 == adSizeInfo.getHeight()) {
                    adSize = AdSize.BANNER_HEIGHT_50;
                } else {
                    notifyLoadFailed(AdErrorFactory.create(16));
                    return;
                }

                // The view uses the placement id carried by the bid response, not one read from
                // the placement.
                adView = new AdView(context, bidResponse.getPlacementId(),adSize);

                // This Handler is created inside a runnable on the main handler, so it is bound to
                // the main looper and onAdLoaded's work also runs on the main thread.
                final Handler handler = new Handler();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onError(final Ad ad, final AdError error) {
                        // Closes the trace opened just before loadAdFromBid, then reports the
                        // SDK's error message as the load failure.
                        FirebasePerfTracer.endTrace(requestId);
                        notifyLoadFailed(AdErrorFactory.create("FacebookBidBanner", error.getErrorMessage()));
                    }

                    @Override
                    public void onAdLoaded(final Ad ad) {
                        FirebasePerfTracer.endTrace(requestId);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // adView is null if destroy ran between the request and this
                                // callback. That case is reported as a failure with error 20
                                // rather than wrapping a destroyed view.
                                if (null == adView || null == ad) {
                                    AcbLog.debug(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                                    notifyLoadFailed(AdErrorFactory.create(20));
                                    return;
                                }
                                AcbLog.debug(logTag, "onAdLoaded(), Load Success, Facebook!");

                                // The new ad object installs its own listener on the view,
                                // replacing this one.
                                FacebookbidBannerAd facebookBannerAd = new FacebookbidBannerAd(placement, adView);
                                facebookBannerAd.setPrice((float) price);
                                List<FacebookbidBannerAd> facebookBannerAds = new ArrayList<FacebookbidBannerAd>();
                                facebookBannerAds.add(facebookBannerAd);

                                // Clearing the field hands ownership to the ad object, so a later
                                // destroy of this adapter cannot destroy the view the caller now
                                // shows.
                                adView = null;

                                notifyLoaded(facebookBannerAds);


                            }
                        });
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }
                });

                // markLoadStart and the trace start sit directly before the SDK request, so the
                // timing covers only the load itself.
                markLoadStart();
                requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBIDBANNER");
                adView.loadAdFromBid(bidResponse.getPayload());
                // Clearing the field spends the bid. getBidPrice now returns -1, and neither the
                // expiry timer nor destroy will send a loss for a bid already reported as won.
                bidResponse = null;

            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();

        // Cleanup runs on the main handler, like every other write to these fields. A view still
        // loading is destroyed, and a bid that was kept but never loaded is reported as lost.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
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

        // The app id comes from remote config under adAdapter/facebookbidbanner/appid, with an
        // empty default. An empty id, or a placement with no ids, fails the bid at once with error
        // 15.
        String appId = RemoteConfig.getString("", new String[]{"adAdapter", "facebookbidbanner", "appid"});
        if (TextUtils.isEmpty(appId) || placement.getPlacementIds().length <= 0) {
            resultNotifier.notifyBidFailed(this, AdErrorFactory.create(15));
            return;
        }

        final AdPlacementConfig.AdSizeInfo adSizeInfo = ((AdPlacementConfig) placement).getAdSize();
        FBAdBidFormat adBidFormat;

        // Only 300x250 and 320x50 can be bid on; any other size fails the bid with error 16 before
        // any request is sent.
        if (300 == adSizeInfo.getWidth() && 250 == adSizeInfo.getHeight()) {
            adBidFormat = FBAdBidFormat.BANNER_HEIGHT_250;
        } else if (320 == adSizeInfo.getWidth() && 50 == adSizeInfo.getHeight()) {
            adBidFormat = FBAdBidFormat.BANNER_HEIGHT_50;
        } else {
            resultNotifier.notifyBidFailed(this, AdErrorFactory.create(16));
            return;
        }


        // Cancels the timer left by an earlier round, so an old timer cannot fire during this one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new CountdownTimer();
        // If no response arrives within getTimeout(), the round is reported as failed with error
        // 19.
        countdownTimer.start(new Runnable() {
            @Override
            public void run() {
                resultNotifier.notifyBidFailed(FacebookbidBannerAdapter.this, AdErrorFactory.create(19));
            }
        }, getTimeout());

        // The bid is requested for the first placement id only.
        FBAdBidRequest fbAdBidRequest = new FBAdBidRequest(context, appId, placement.getPlacementIds()[0],adBidFormat);
        fbAdBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(final FBAdBidResponse response) {
                // The SDK callback is moved onto the main thread, so bidResponse and
                // countdownTimer are changed there.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A response that arrives in time stops the timeout timer, so the timer
                        // cannot report a failure after this answer.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }

                        if (response.isSuccess()) {
                            // The bid is kept until load spends it; meanwhile getBidPrice returns
                            // its price.
                            bidResponse = response;
                            resultNotifier.notifyBidSucceeded(FacebookbidBannerAdapter.this, bidResponse.getPrice());



                            // Give the bid back as lost if it is still unused when it expires
                            countdownTimer = new CountdownTimer();
                            // The delay comes from the remote config key bidresponseexpiretime,
                            // defaulting to 1800 * 1000 = 1,800,000. The timer posts to the main
                            // handler, like the other writes to bidResponse.
                            countdownTimer.start(new Runnable() {
                                @Override
                                public void run() {
                                    if(bidResponse != null){
                                        bidResponse.notifyLoss();
                                        bidResponse = null;
                                    }
                                }
                            }, ThreadManager.getInstance().getMainHandler(), RemoteConfig.getInt(1800 * 1000, new String[]{"adAdapter","facebookbidbanner","bidresponseexpiretime"}));

                        } else {
                            resultNotifier.notifyBidFailed(FacebookbidBannerAdapter.this, AdErrorFactory.create(placement.getVendorName(), "bid Fail"));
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
