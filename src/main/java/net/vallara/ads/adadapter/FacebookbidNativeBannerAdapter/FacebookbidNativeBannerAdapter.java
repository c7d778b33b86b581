/*
 * Runs the same bid-then-load flow as the native adapter, for a Facebook native banner placement.
 * requestBid fetches a NATIVE_BANNER bid under a timeout; on success it keeps the bid in
 * bidResponse and starts an expiry timer that reports a loss and drops it. loadAd checks the
 * placement and the load rules, then on the main handler builds a NativeBannerAd, reports the held
 * bid won and loads from its payload. A loaded ad is wrapped in a FacebookbidNativeBannerAd. Any
 * exception during that setup is reported as load error 9, and release reports a loss for a bid
 * never spent.
 */
package net.vallara.ads.adadapter.FacebookbidNativeBannerAdapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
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
 * Banner variant of the bidding adapter: requestBid holds a bid and loadAd loads from its
 * payload.
 */
public class FacebookbidNativeBannerAdapter extends AdVendorAdapter implements AdBidder {
	private String logTag = "AcbLog." + FacebookbidNativeBannerAdapter.class.getSimpleName();

	private NativeBannerAd nativeBannerAd;
	private AdResultNotifier dispatcher = new AdResultNotifier();

	private FBAdBidResponse bidResponse;

	public FacebookbidNativeBannerAdapter(Context context, AdPlacement placementItem) {
		super(context, placementItem);
	}

	public static boolean initSDK(Context mContext) {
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
		placement.setCacheOptions(3600, 100, 5, 30);
	}

	private String requestId;

	@Override
	public void loadAd() {
		// Checks run in order: a placement with no IDs fails with error 15, then a load the
		// checker forbids fails with error 14. Both return before any work is posted.
		if (placement.getPlacementIds().length <= 0) {
			AcbLog.error("Facebook Adapter onLoad() must have plamentId");
			notifyLoadFailed(AdErrorFactory.create(15));
			return;
		}
		if (!AdChecker.canLoad(context, placement.getConfigMap())) {
			notifyLoadFailed(AdErrorFactory.create(14));
			return;
		}
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// The SDK ad is given a ContextWrapper around the adapter context rather than
					// the context itself.
					ContextWrapper acbContext = new ContextWrapper(context);

					// The banner ad is created for the placement's first ID, not for an ID taken
					// from the bid response.
					nativeBannerAd = new NativeBannerAd(acbContext, placement.getPlacementIds()[0]);
					nativeBannerAd.setAdListener(new NativeAdListener() {
						@Override
						public void onError(Ad ad, AdError adError) {
							FirebasePerfTracer.endTrace(requestId);
							notifyLoadFailed(AdErrorFactory.create("Facebook Native", adError.getErrorMessage()));
						}

						@Override
						public void onAdLoaded(final Ad ad) {
							FirebasePerfTracer.endTrace(requestId);
							// The load result is handled in a Runnable posted to the main handler,
							// so the field checks and listener notifications below run on that
							// thread.
							ThreadManager.getInstance().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									if (AcbLog.isDebugging()) {
										AcbLog.info(logTag, "onAdLoaded(), ad = " + ad);
									}
									// A missing ad, or a nativeBannerAd field that has already
									// been cleared, is reported as error 20 instead of being
									// wrapped.
									if (ad == null || nativeBannerAd == null) {
										AcbLog.info(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
										notifyLoadFailed(AdErrorFactory.create(20));
										return;
									}
									AcbLog.info(logTag, "onAdLoaded(), Load Success, Facebook!");
									FacebookbidNativeBannerAd bannerAd = new FacebookbidNativeBannerAd(context, placement, nativeBannerAd);
									List<NativeAd2> nativeAds = new ArrayList<NativeAd2>();
									nativeAds.add(bannerAd);
									// Clearing the field hands the loaded ad to bannerAd, so the
									// adapter's release will not destroy it.
									nativeBannerAd = null;
									notifyLoaded(nativeAds);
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
					requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "FACEBOOKBIDNATIVEBANNER");
					// If no bid is held, bidResponse is null here; the resulting exception is
					// caught below and reported as error 9. As in the native adapter, the bid is
					// reported won and cleared, so release() and the expiry timer do not report a
					// loss for it.
					bidResponse.notifyWin();
					nativeBannerAd.loadAdFromBid(bidResponse.getPayload());
					bidResponse = null;
				} catch (Exception e) {
					// Any exception thrown while building the ad, setting its listener or spending
					// the bid ends up here, and its stack trace text is added to error 9.
					notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
				}
			}
		});
	}

	@Override
	public void release() {
		super.release();
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main handler like the load setup. An unspent bid is reported lost
				// and cleared, while a bid spent by loadAd is already null.
				if (nativeBannerAd != null) {
					nativeBannerAd.destroy();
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
		String appId = RemoteConfig.getString("", new String[]{"adAdapter", "facebookbidnativebanner", "appid"});
		// The app id is read from adAdapter/facebookbidnativebanner/appid. If it is missing or the
		// placement has no IDs, the bid fails with error 15 before any timer or request starts.
		if (TextUtils.isEmpty(appId) || placement.getPlacementIds().length <= 0) {
			dispatcher.notifyBidFailed(this, AdErrorFactory.create(15));
			return;
		}
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Replaces any earlier timeout timer. If no response arrives within getTimeout(), the bid
		// fails with error 19.
		this.countdownTimer = new CountdownTimer();
		this.countdownTimer.start(new Runnable() {
			@Override
			public void run() {
				dispatcher.notifyBidFailed(FacebookbidNativeBannerAdapter.this, AdErrorFactory.create(19));
			}
		}, getTimeout());
		FBAdBidRequest request = new FBAdBidRequest(context, appId, placement.getPlacementIds()[0], FBAdBidFormat.NATIVE_BANNER);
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
							dispatcher.notifyBidSucceeded(FacebookbidNativeBannerAdapter.this, bidResponse.getPrice());

							// The held bid expires after the time set at
							// adAdapter/facebookNativeBannerAd/bidresponseexpiretime, which
							// defaults to 30 * 60 * 1000 = 1,800,000 ms (30 minutes). At that
							// point a loss is reported and bidResponse is cleared, so a later
							// loadAd fails with error 9.
							countdownTimer = new CountdownTimer();
							countdownTimer.start(new Runnable() {
								@Override
								public void run() {
									if (bidResponse != null) {
										bidResponse.notifyLoss();
										bidResponse = null;
									}
								}
							}, ThreadManager.getInstance().getMainHandler(), RemoteConfig.getInt(30 * 60 * 1000, new String[]{"adAdapter", "facebookNativeBannerAd", "bidresponseexpiretime"}));
						} else {
							dispatcher.notifyBidFailed(FacebookbidNativeBannerAdapter.this, AdErrorFactory.create(placement.getVendorName(), "bid Fail"));
						}
					}
				});
			}
		});
	}

	@Override
	public double getBidPrice() {
		// Returns -1 while no bid is held: before a successful bid, after loadAd spends it, after
		// expiry or after release.
		return bidResponse == null ? -1 : bidResponse.getPrice();
	}
}
