/*
 * Requests a Facebook rewarded video for a placement and returns it through notifyLoaded, wrapped
 * in a FacebookRewardedVideoAdWrapper. loadAd checks the placement id and AdChecker permission.
 * Then, on the main thread, it creates the RewardedVideoAd, attaches the shared adListener and
 * starts a Firebase trace before loading. adListener ends the trace on success or error. On
 * success it hands the ad to a wrapper and clears the field, so cancel, which destroys the field's
 * ad on the main thread, only affects a request that has not completed.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookRewardedVideoAdapter extends AcbRewardAdapter {

	private RewardedVideoAd rewardedVideoAd;
	private String requestId;

	public FacebookRewardedVideoAdapter(Context context, AdPlacement adPlacement) {
		super(context, adPlacement);
	}

	public static boolean initSDK(Context context) {
        try {
            // Touching the classes forces them to load. If the Facebook SDK is absent, the
            // resulting linkage Error is caught and the adapter reports itself unavailable.
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
		// API level 15 is the minimum; older devices get false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AcbLog.info("FacebookRewardAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
			return false;
		}
		return true;
	}

	@Override
	public void configure() {
        // This adapter passes three cache options, where the native adapter passes four.
        placement.setCacheOptions(3600, 2, 1);
	}

	@Override
	public void loadAd() {
        if (placement.getPlacementIds().length <= 0) {
			AcbLog.error("FacebookRewardAdapter", "Facebook reward Adapter onLoad() must have plamentId");
            // Without a placement id no SDK work starts; the failure is reported synchronously
            // with error code 15.
            notifyLoadFailed(AdErrorFactory.create(15));
			return;
		}

        if(!AdChecker.canLoad(context, placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				AcbLog.debug("FacebookRewardAdapter", "facebook reward adapter on loading");
                rewardedVideoAd = new RewardedVideoAd(context, placement.getPlacementIds()[0]);
				rewardedVideoAd.setAdListener(adListener);
                // In debug mode any second placement id is registered as a test device, with no
                // check for an empty string.
                if (AcbLog.isDebugging() && placement.getPlacementIds().length > 1) {
                    AdSettings.addTestDevice(placement.getPlacementIds()[1]);
                }
				// Only the load start mark, the trace start and loadAd are guarded; creating the
				// ad and attaching the listener above are not.
				try {
                    markLoadStart();
					requestId = FirebasePerfTracer.startTrace("adapter_request_async",
							"vendor", "FACEBOOKREWARD");
					rewardedVideoAd.loadAd();
				} catch (Exception | Error e) {
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
				}
			}
		});

	}

	/**
	 * Initialized with the adapter instance, so it exists before any loadAd attaches it. Only load
	 * success and error are handled here; the wrapper installs its own listener for playback
	 * events.
	 */
	private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
		@Override
		public void onLoggingImpression(Ad ad) {
		}

		@Override
		public void onRewardedVideoCompleted() {

		}

		@Override
		public void onRewardedVideoClosed() {
		}

		@Override
		public void onAdLoaded(Ad ad) {
			// The trace is ended before posting, so the measured time stops at the SDK callback
			// rather than at wrapper creation.
			FirebasePerfTracer.endTrace(requestId);
			ThreadManager.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (AcbLog.isDebugging()) {
						AcbLog.info("FacebookRewardAdapter", "onAdLoaded(), ad = " + String.valueOf(ad));
					}

					// Also reported as a failure when the field is already null, which is the case
					// after an earlier success cleared it.
					if (ad == null || rewardedVideoAd == null) {
						AcbLog.info("FacebookRewardAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
						notifyLoadFailed(AdErrorFactory.create(20));
						return;
					} else {
						AcbLog.info("FacebookRewardAdapter", "onAdLoaded(), Load Success, Facebook!");
						FacebookRewardedVideoAdWrapper
								fbAdRewardWrapper = new FacebookRewardedVideoAdWrapper(placement, rewardedVideoAd);
						List rewardedAds = new ArrayList<>();
						rewardedAds.add(fbAdRewardWrapper);
						// Cleared before notifyLoaded so a later cancel does not destroy the ad
						// now held by the wrapper.
						rewardedVideoAd = null;
						notifyLoaded(rewardedAds);
					}
				}
			});
		}

		@Override
		public void onError(Ad ad, AdError error) {
			FirebasePerfTracer.endTrace(requestId);
			AcbLog.debug("FacebookRewardAdapter", error.getErrorMessage());
			notifyLoadFailed(AdErrorFactory.create("Facebook Rewarded Video", error.getErrorMessage()));
		}

		@Override
		public void onAdClicked(Ad ad) {

		}
	};

	@Override
	public void cancel() {
		AcbLog.debug("FacebookRewardAdapter", "facebook reward adapter cancelled");
		// The destroy is posted to the main thread, where the ad is created and loaded.
		// super.cancel runs right away, before the posted destroy.
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (rewardedVideoAd != null) {
					rewardedVideoAd.destroy();
				}
			}
		});
		super.cancel();
	}
}
