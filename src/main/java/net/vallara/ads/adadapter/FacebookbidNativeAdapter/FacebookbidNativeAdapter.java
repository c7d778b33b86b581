/*
 * Runs a two-step bidding flow for a Facebook native placement. requestBid asks the bidding SDK
 * for a bid under a timeout; on success it keeps the response in bidResponse, reports its price
 * through dispatcher and starts an expiry timer that reports a loss and drops the bid. loadAd then
 * spends the held bid on the main handler: it reports the win, loads a NativeAd from the bid
 * payload and wraps the result in a FacebookbidNativeAd priced with the bid. release reports a
 * loss for any bid that was never spent.
 */
package net.vallara.ads.adadapter.FacebookbidNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdResult;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdResultNotifier;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

/**
 * Adapter for one Facebook bidding native placement: requestBid obtains and holds a bid, and
 * loadAd spends that held bid to load the ad.
 */
public class FacebookbidNativeAdapter extends AdVendorAdapter implements AdBidder {
	private String logTag = "AcbLog." + FacebookbidNativeAdapter.class.getSimpleName();

	private AdResultNotifier dispatcher = new AdResultNotifier();

	private NativeAd nativeAd;

	private FBAdBidResponse bidResponse;

	public FacebookbidNativeAdapter(Context context, AdPlacement placementItem) {
		super(context, placementItem);
	}

	public static boolean initSDK(Context mContext) {
		// Android versions below API 15 are rejected, and all others pass.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AcbLog.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
			return false;
		}
		return true;
	}

	@Override
	public void setBidListener(AdResult listener) {
		dispatcher.setListener(listener);
	}

	@Override
	public void onSetup() {
		placement.setCacheOptions( 3600, 100, 5, 30);
	}

	private String requestId;

	@Override
	public void loadAd() {
		// This check runs before any bid check, so a load the checker forbids fails with error 14
		// even when a bid is held.
		if (!AdChecker.canLoad(context, placement.getConfigMap())) {
			notifyLoadFailed(AdErrorFactory.create(14));
			return;
		}
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// loadAd only works after a successful requestBid; without a held bid it fails
				// at once.
				if(bidResponse == null){
					notifyLoadFailed(AdErrorFactory.create("FacebookBidNative", "facebook bid response is null"));
					return;
				}
				// The price is copied into a final local because bidResponse is cleared right
				// after the load starts, before onAdLoaded can read it.
				final double price = bidResponse.getPrice();
				bidResponse.notifyWin();
				nativeAd = new NativeAd(context, bidResponse.getPlacementId());
				// This Handler is created inside a Runnable run by the main handler, so it is
				// bound to that thread's looper and the load result is handled there.
				final Handler handler = new Handler();
				nativeAd.setAdListener(new NativeAdListener() {
					@Override
					public void onError(Ad ad, AdError error) {
						FirebasePerfTracer.endTrace(requestId);
						notifyLoadFailed(AdErrorFactory.create("FacebookBidNative", error.getErrorMessage()));
					}

					@Override
					public void onAdLoaded(final Ad loadedAd) {
						FirebasePerfTracer.endTrace(requestId);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A missing ad, or a nativeAd field that has already been cleared,
								// is reported as error 20 instead of being wrapped.
								if (nativeAd == null || loadedAd == null) {
									AcbLog.info(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
									notifyLoadFailed(AdErrorFactory.create(20));
									return;
								}
								AcbLog.info(logTag, "onAdLoaded(), Load Success, Facebook!");
								FacebookbidNativeAd container = new FacebookbidNativeAd(placement, nativeAd);
								container.setPrice((float) price);

								// Build a List of ACBNativeAd container
								List<NativeAd2> ads = new ArrayList<NativeAd2>();
								ads.add(container);
								// Ownership passes to the container here. Clearing the field keeps
								// the adapter's release from destroying an ad the container still
								// shows.
								nativeAd = null;
								notifyLoaded(ads);
							}
						});
					}

					@Override
					public void onAdClicked(Ad ad) {

					}

					@Override
					public void onLoggingImpression(Ad ad) {

					}

					@Override
					public void onMediaDownloaded(Ad ad) {

					}

				});
				markLoadStart();
				requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBIDNATIVE");
				nativeAd.loadAdFromBid(bidResponse.getPayload());
				// Clearing the spent bid means that release and the expiry timer will not report a
				// loss for a bid already reported won, and getBidPrice returns -1 again.
				bidResponse = null;
			}
		});
	}

	@Override
	public void release() {
		super.release();
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// An unspent bid is reported lost and dropped. A bid that loadAd has spent is
				// already null here.
				if (nativeAd != null) {
					nativeAd.destroy();
				}
				if (bidResponse != null) {
					bidResponse.notifyLoss();
					bidResponse = null;
				}
			}
		});
	}

	@Override
	public void requestBid() {
		cancelPendingRequest();
		String appId =  RemoteConfig.getString("", new String[]{"adAdapter", "facebookbidnative", "appid"});
		// If no app id is configured or the placement has no IDs, the bid fails with error 15 and
		// neither a request nor a timer starts.
		if (TextUtils.isEmpty(appId) || placement.getPlacementIds().length <= 0) {
			dispatcher.notifyBidFailed(this, AdErrorFactory.create(15));
			return;
		}
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Any earlier timer is cancelled first so that only one timeout is pending. If no response
		// arrives within getTimeout(), error 19 is reported as a bid failure.
		countdownTimer = new CountdownTimer();
		countdownTimer.start(new Runnable() {
			@Override
			public void run() {
				dispatcher.notifyBidFailed(FacebookbidNativeAdapter.this, AdErrorFactory.create(19));
			}
		}, getTimeout());
		FBAdBidRequest request = new FBAdBidRequest(context, appId, placement.getPlacementIds()[0], FBAdBidFormat.NATIVE);
		request.getFBBid(new FBAdBidRequest.BidResponseCallback() {
			@Override
			public void handleBidResponse(final FBAdBidResponse response) {
				ThreadManager.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// Any response, successful or not, stops the timeout before the result is
						// reported.
						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}
						if (response.isSuccess()) {
							bidResponse = response;
							dispatcher.notifyBidSucceeded(FacebookbidNativeAdapter.this, bidResponse.getPrice());

							// A held bid expires after the configured time (default 30 * 60 * 1000
							// = 1,800,000 ms, 30 minutes). At that point a loss is reported and
							// loadAd would then fail.
							countdownTimer = new CountdownTimer();
							countdownTimer.start(new Runnable() {
								@Override
								public void run() {
									if (bidResponse != null) {
										bidResponse.notifyLoss();
										bidResponse = null;
									}
								}
							}, ThreadManager.getInstance().getMainHandler(), RemoteConfig.getInt( 30 * 60 * 1000, new String[]{"adAdapter", "facebookbidnative", "bidresponseexpiretime"}));
						} else {
							dispatcher.notifyBidFailed(FacebookbidNativeAdapter.this, AdErrorFactory.create(placement.getVendorName(), "bid Fail"));
						}
					}
				});
			}
		});
	}

	@Override
	public double getBidPrice() {
		// Returns -1 when no bid is held, for example before a successful requestBid, after loadAd
		// spends the bid, after expiry or after release.
		return bidResponse == null ? -1 : bidResponse.getPrice();
	}
}
