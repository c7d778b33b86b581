/*
 * Runs the Facebook bidding flow for rewarded video. requestBid asks the bidding SDK for a bid,
 * reports its price through callbackHelper, and keeps the response until it is used, expires or
 * the adapter is destroyed. loadAd then loads the ad from that bid's payload, and videoListener
 * turns the SDK result into a FacebookbidRewardedVideoAd priced at the bid, or into a load
 * failure. A successful requestBid must therefore come before loadAd. bidResponse and
 * rewardedVideoAd are read and changed from work posted to the main handler.
 */
package net.vallara.ads.adadapter.FacebookbidRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;

import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdResult;
import net.vallara.ads.base.AdResultNotifier;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookbidRewardedVideoAdapter extends AdVendorAdapter implements AdBidder {

    private String logTag = "AcbLog.FacebookbidRewardedVideoAdapter";
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Carries bid results to the listener given to setBidListener; it is built in the constructor,
     * so setBidListener can be called at any time after construction.
     */
    private AdResultNotifier callbackHelper;
    private FBAdBidResponse bidResponse;
    /**
     * Price copied from the bid in loadAd, because bidResponse is already cleared by the time
     * onAdLoaded builds the wrapper.
     */
    private double bidPrice;
    /**
     * Trace id started in loadAd and ended by whichever of the two videoListener callbacks,
     * onError or onAdLoaded, arrives.
     */
    private String placementRequestId;

    public FacebookbidRewardedVideoAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);
        callbackHelper = new AdResultNotifier();
    }

    /**
     * Returns false with a warning below API level 15, ICE_CREAM_SANDWICH_MR1, and true otherwise.
     */
    public static boolean initSDK(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.warn("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void setBidListener(AdResult loadCallback) {
        callbackHelper.setListener(loadCallback);
    }

    @Override
    public void onSetup() {
        placement.setCacheOptions(3600, 2, 1);
    }

    @Override
    public void loadAd() {
        // The checks run in order: no placement id gives error 15, then a failed AdChecker check
        // gives error 14; each returns before any SDK object is created.
        if (placement.getPlacementIds().length <= 0) {
            AcbLog.error(logTag, "Facebook reward Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        if (!AdChecker.canLoad(context, placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }
        AcbLog.debug(logTag, "facebook reward adapter on loading");
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first placement id is used as the ad unit; when debugging, a second id
                // is registered as a test device.
                rewardedVideoAd = new RewardedVideoAd(context, placement.getPlacementIds()[0]);

                rewardedVideoAd.setAdListener(videoListener);
                if (AcbLog.isDebugging() && placement.getPlacementIds().length > 1) {
                    AdSettings.addTestDevice(placement.getPlacementIds()[1]);
                }

                try {
                    markLoadStart();
                    placementRequestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBIDREWARD");
                    // Needs a successful requestBid first; without one bidResponse is null, and
                    // the exception is caught below and reported as error 9. The bid is reported
                    // won and cleared, so release and the expiry timer leave it alone; its price
                    // is kept for the loaded ad.
                    bidPrice = bidResponse.getPrice();
                    bidResponse.notifyWin();
                    rewardedVideoAd.loadAdFromBid(bidResponse.getPayload());
                    bidResponse = null;
                } catch (Exception | Error exception) {
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (exception == null ? "exception=null" : Log.getStackTraceString(exception))));
                }
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Posting keeps destroy behind any load work already queued on the same handler. It
        // destroys an SDK ad not yet handed to a wrapper and reports an unused bid as lost.
        ThreadManager.getInstance().getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (rewardedVideoAd != null) {
                            rewardedVideoAd.destroy();
                        }

                        if (bidResponse != null) {
                            bidResponse.notifyLoss();
                            bidResponse = null;
                        }
                    }
                }
        );
    }

    @Override
    public void requestBid() {
        cancelPendingRequest();
        String[] placementIds = placement.getPlacementIds();
        // The app id defaults to empty; an empty id or no placement id fails the bid at once with
        // error 15, and no timer is started.
        String fb_app_id = RemoteConfig.getString("", new String[]{"adAdapter", "facebookbidrewardedvideo", "appid"});
        if (!TextUtils.isEmpty(fb_app_id) && placementIds.length > 0) {
            // Cancels any timer left from an earlier request, whether a timeout or an expiry
            // timer, before the field is reused.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Bid timeout: if no response arrives within getTimeout(), the bid is reported as
            // failed with error 19.
            countdownTimer = new CountdownTimer();
            countdownTimer.start(new Runnable() {
                @Override
                public void run() {
                    callbackHelper.notifyBidFailed(FacebookbidRewardedVideoAdapter.this, AdErrorFactory.create(19));
                }
            }, getTimeout());

            FBAdBidRequest adBidRequest = new FBAdBidRequest(context, fb_app_id, placementIds[0], FBAdBidFormat.REWARDED_VIDEO);
            adBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
                @Override
                public void handleBidResponse(final FBAdBidResponse response) {
                    // The response is handled on the main thread, so it runs in order with loadAd
                    // and destroy, which use the same handler.
                    ThreadManager.getInstance().getMainHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The timeout timer is stopped on any response; the same field
                                    // is then reused for the expiry countdownTimer.
                                    if (countdownTimer != null) {
                                        countdownTimer.cancel();
                                        countdownTimer = null;
                                    }

                                    // On success the bid is stored and its price reported; any
                                    // other response is reported as a vendor-specific bid failure.
                                    if (response.isSuccess()) {
                                        bidResponse = response;
                                        callbackHelper.notifyBidSucceeded(FacebookbidRewardedVideoAdapter.this, bidResponse.getPrice());

                                        // Drop the bid once it has expired
                                        countdownTimer = new CountdownTimer();
                                        // The expiry defaults to 1800000 ms, 30 minutes, unless
                                        // remote config overrides it. When the timer fires, a bid
                                        // still held is reported lost and cleared; a bid already
                                        // used by loadAd is null by then, so nothing happens.
                                        countdownTimer.start(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (bidResponse != null) {
                                                    bidResponse.notifyLoss();
                                                    bidResponse = null;
                                                }
                                            }
                                        }, ThreadManager.getInstance().getMainHandler(), RemoteConfig.getInt(1800000,
                                                new String[]{"adAdapter", "facebookrewardedvideo", "bidresponseexpiretime"}));

                                    } else {
                                        callbackHelper.notifyBidFailed(FacebookbidRewardedVideoAdapter.this, AdErrorFactory.create(placement.getVendor(), "bid Fail"));
                                    }
                                }
                            }
                    );
                }
            });
        } else {
            callbackHelper.notifyBidFailed(this, AdErrorFactory.create(15));
        }
    }

    @Override
    public double getBidPrice() {
        // -1 means no usable bid: none yet, a failed one, an expired one, one already loaded
        // from, or one dropped at release.
        if (bidResponse == null) {
            return -1;
        } else {
            return bidResponse.getPrice();
        }
    }

    private RewardedVideoAdListener videoListener = new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            // The trace is ended on failure too, so every load closes its trace through one of the
            // two callbacks.
            FirebasePerfTracer.endTrace(placementRequestId);
            AcbLog.debug(logTag, adError.getErrorMessage());
            notifyLoadFailed(AdErrorFactory.create("Facebook Rewarded Video", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            FirebasePerfTracer.endTrace(placementRequestId);
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // rewardedVideoAd is null if an earlier onAdLoaded has already handed it over;
                    // a null ad or SDK object is reported as error 20.
                    if (rewardedVideoAd != null && ad != null) {
                        AcbLog.info(logTag, "onAdLoaded(), Load Success, Facebook!");

                        FacebookbidRewardedVideoAd acbRewardedVideoAd = new FacebookbidRewardedVideoAd(placement, rewardedVideoAd);
                        // The price is the bid price captured in loadAd, narrowed to float; for
                        // example, a bid of 1.25 becomes 1.25f.
                        acbRewardedVideoAd.setPrice((float) bidPrice);

                        ArrayList tempAdList = new ArrayList<>();
                        tempAdList.add(acbRewardedVideoAd);

                        // The ad is handed over to the wrapper; clearing the field keeps destroy
                        // from destroying the ad that was delivered.
                        rewardedVideoAd = null;
                        notifyLoaded(tempAdList);
                    } else {
                        AcbLog.info(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        notifyLoadFailed(AdErrorFactory.create(20));
                    }
                }
            });
        }

        // These stay empty because the wrapper built in onAdLoaded installs its own listener on
        // the same SDK ad, replacing this one once the ad is delivered.
        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onRewardedVideoClosed() {
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };
}
