/*
 * Requests a single Facebook native ad for a placement and passes it to notifyLoaded, wrapped in a
 * FacebookNativeAdWrapper. loadAd first checks for a placement id and AdChecker permission. It
 * then builds and loads the NativeAd on the main thread, and success or failure arrives through
 * its listener, which ends the Firebase trace started just before loading. The nativeAd field
 * holds the request in flight until success hands it to the wrapper and clears it, so cancel
 * destroys only a request that has not produced a wrapper. primaryView, read from the placement
 * config, is passed to each wrapper.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class FacebookNativeAdapter extends AdVendorAdapter {
	private NativeAd nativeAd;
	private String logTag = "AcbLog.FacebookAdapter";
	/**
	 * This default is always overwritten in the constructor, either by the config value or by
	 * "MEDIAVIEW".
	 */
	private String primaryView = "IMAGEVIEW";

	private String requestId;

	public FacebookNativeAdapter(Context context, AdPlacement adPlacement) {
		super(context, adPlacement);
		// The config entry is cast to String; a missing or empty entry falls back to "MEDIAVIEW".
		primaryView = (String) adPlacement.getConfigMap().get("primaryViewOption");
		if(TextUtils.isEmpty(primaryView)) {
			primaryView = "MEDIAVIEW";
		}
		AcbLog.verbose(primaryView);
	}

	public static boolean initSDK(Context context) {
		// ICE_CREAM_SANDWICH_MR1 is API level 15; on older devices this reports the SDK as
		// unusable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AcbLog.warn("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
			return false;
		}
		return true;
	}

	@Override
	public void configure() {
		placement.setCacheOptions(3600, 100, 5, 30);
	}

	@Override
	public void loadAd() {
		// Without a placement id no SDK work starts; the failure is reported synchronously with
		// error code 15.
		if (placement.getPlacementIds().length <= 0) {
			AcbLog.warn("Facebook Adapter onLoad() must have plamentId");
			notifyLoadFailed(AdErrorFactory.create(15));
			return;
		}

		if(!AdChecker.canLoad(context, placement.getConfigMap())) {
			notifyLoadFailed(AdErrorFactory.create(14));
			return;
		}

		// The SDK ad is created and loaded in a task posted to the main thread, so loadAd returns
		// before the request begins.
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					Context dynamicContext = new ContextWrapper(context);
					nativeAd = new NativeAd(dynamicContext, placement.getPlacementIds()[0]);
					nativeAd.setAdListener(new NativeAdListener() {

						@Override
						public void onError(Ad ad, AdError error) {
							FirebasePerfTracer.endTrace(requestId);
							notifyLoadFailed(AdErrorFactory.create("Facebook Native", error.getErrorMessage()));
						}

						@Override
						public void onMediaDownloaded(Ad ad) {

						}

						@Override
						public void onLoggingImpression(Ad ad) {
						}

						@Override
						public void onAdClicked(Ad ad) {
						}

						@Override
						public void onAdLoaded(Ad ad) {
							FirebasePerfTracer.endTrace(requestId);
							// Posts again so that wrapper creation and notifyLoaded run on the
							// main thread, whichever thread delivered the callback.
							ThreadManager.getInstance().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									if (AcbLog.isDebugging()) {
										AcbLog.info(logTag, "onAdLoaded(), ad = " + String.valueOf(ad));
									}
									// A null ad is reported as a failure with code 20 rather than
									// being wrapped.
									if (ad == null) {
										AcbLog.info(logTag,
												"onAdLoaded(), Load Success, But The ad is Null, Return!");
										notifyLoadFailed(AdErrorFactory.create(20));
										return;
									}

									AcbLog.info(logTag, "onAdLoaded(), Load Success, Facebook!");
									FacebookNativeAdWrapper fbNativeAdWrapper =
											new FacebookNativeAdWrapper(placement, nativeAd, primaryView);
									List nativeAd2s = new ArrayList<>();
									nativeAd2s.add(fbNativeAdWrapper);
									// Cleared before notifyLoaded so a later cancel does not
									// destroy the ad now held by the wrapper.
									nativeAd = null;
									notifyLoaded(nativeAd2s);
								}
							});
						}
					});
					// In debug mode, a second non-empty placement id is registered with the SDK as
					// a test device.
					if (AcbLog.isDebugging() && placement.getPlacementIds().length > 1 && !TextUtils.isEmpty(placement.getPlacementIds()[1])) {
						AdSettings.addTestDevice(placement.getPlacementIds()[1]);
					}

					boolean isPreCacheImage = placement.isPreCacheImage();
					boolean isPreCacheVideo = placement.isPreCacheVideo();
					AcbLog.debug(logTag, "isPreCacheImage" + isPreCacheImage);
					AcbLog.debug(logTag, "isPreCacheVideo" + isPreCacheVideo);
					// Both branches mark the load start and open the same trace; only the cache
					// flag differs. It is ALL when either image or video precaching is enabled and
					// NONE when neither is.
					if(isPreCacheImage || isPreCacheVideo) {
						markLoadStart();

						requestId = FirebasePerfTracer.startTrace("adapter_request_async",
								"vendor", "FACEBOOKNATIVE");
						nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
					} else {
						markLoadStart();
						requestId = FirebasePerfTracer.startTrace("adapter_request_async",
								"vendor", "FACEBOOKNATIVE");
						nativeAd.loadAd(NativeAdBase.MediaCacheFlag.NONE);
					}
				} catch (Throwable throwable) {
					// Any throwable from building, configuring or loading the ad becomes error
					// code 9 carrying the stack trace text.
					notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (
							throwable == null ? "exception=null" : Log
									.getStackTraceString(throwable))));

				}
			}
		});
	}

	@Override
	public void cancel() {
		super.cancel();
		// Destroys only a request still in flight; after a success the field is null.
		if (nativeAd != null) {
			nativeAd.destroy();
		}
	}
}
