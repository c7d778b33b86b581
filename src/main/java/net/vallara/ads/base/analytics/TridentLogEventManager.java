/*
 * Forwards ad show, click and request events to an AcbAPTrident tracker. A singleton, created on
 * first getInstance, builds the tracker in its constructor. The constructor also decides once
 * whether request events are sampled, by comparing the provider's sampling value with a
 * remote-config rate, and then asks for the advertising ID. logEvent posts each event to the main
 * handler. There, dispatchEvent turns the params map into vendor, placement and ad id strings,
 * adds version fields to the meta JSON, and picks the tracker call by event name.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;
import android.util.Pair;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.VendorUtils;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ProcessUtils;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.trident.AcbAPTrident;

public class TridentLogEventManager {

	/**
	 * Set once in the constructor. While false, the three adapter_* events are dropped, but show
	 * and click events are always passed on.
	 */
	private boolean samplingEnabled;

	AcbAPTrident instance;

	private TridentLogEventManager() {

		ProcessUtils.runSafely(new Runnable() {
			@Override
			public void run() {
				instance = new AcbAPTrident(AcbContext.getApplication());
				float sampling = AcbAdsProvider.getSamplingValue();

				// The rate defaults to 0.1 when the key is missing, and any value outside 0..1 is
				// also reset to 0.1. For example, sampling 0.05 with rate 0.1 enables sampling,
				// sampling 0.3 disables it, and a configured 1.5 is treated as 0.1.
				float configSampling = RemoteConfig.getFloat(0.1f, "app","trident", "requestSamplingRate");
				AcbLog.info("tridentsampling", "sampling   " + sampling + "  configSampling  " + configSampling);
				if (configSampling < 0 || configSampling > 1) {
					configSampling = 0.1f;
				}
				samplingEnabled = sampling < configSampling;

				// The static tracker is initialised before the advertising ID lookup, which then
				// sets the customer user id on it.
				AcbAPTrident.init(AcbContext.getApplication());
				fetchAdvertisingId();
			}
		}, "AcbTridentLogEventManager");
	}

	/**
	 * Joins id0, id1 and id2 with underscores and skips an empty id1 or id2. For example, "p", ""
	 * and "3" give "p_3". A missing id0 is appended by StringBuilder as the text "null".
	 */
	private static String buildAdId(Map<String, String> params) {
		String placementId, moduleId, line;
		placementId = params.get("id0");
		moduleId = params.get("id1");
		line = params.get("id2");
		StringBuilder builder = new StringBuilder().append(placementId);
		if (!TextUtils.isEmpty(moduleId)) {
			builder.append("_").append(moduleId);
		}
		if (!TextUtils.isEmpty(line)) {
			builder.append("_").append(line);
		}
		return builder.toString();
	}

	public static TridentLogEventManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class is initialised on the first getInstance call, and JVM class initialisation
	 * makes sure only one manager is built.
	 */
	private static class SingletonHolder {
		private static final TridentLogEventManager instance = new TridentLogEventManager();
	}

	private void fetchAdvertisingId() {
		ProcessUtils.runSafely(new Runnable() {
			@Override
			public void run() {
				// adInfo stays null after any of the three exceptions. Each one is printed and
				// reported to Crashlytics, and a failure while reporting is swallowed.
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AcbContext.getApplication());
				} catch (IOException e) {
					e.printStackTrace();
					try {
						CrashlyticsCore.getInstance().logException(e);
					} catch (Throwable ignored) {
					}
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
					try {
						CrashlyticsCore.getInstance().logException(e);
					} catch (Throwable ignored) {
					}
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
					try {
						CrashlyticsCore.getInstance().logException(e);
					} catch (Throwable ignored) {
					}
				}

				if (adInfo != null) {
					String currentGoogleAdId = adInfo.getId();
					// Only a non-empty id is passed to the tracker. Otherwise no customer user id
					// is set.
					if (!TextUtils.isEmpty(currentGoogleAdId)) {
						AcbAPTrident.setCustomerUserId(currentGoogleAdId);
					}
				}
			}
		}, "AcbTridentLogEventManager");
	}

	/**
	 * params must hold a non-null "vendor", because it is lowercased below. The other keys may be
	 * absent and then show up as null text.
	 */
	private void dispatchEvent(String eventName, final Map<String, String> params, JsonObject meta) {

		final String adType = params.get("adtype");
		final String vendor = params.get("vendor");
		final Pair<String, String> vendorNameAndVersion = VendorUtils.parseVendor(vendor);
		// Combines the name and the version from parseVendor, for example "name_version".
		final String vendorName = vendorNameAndVersion.first + "_" + vendorNameAndVersion.second;
		final String placement = params.get("placement_name");
		final String adId = buildAdId(params);

		// A caller-supplied meta object is changed in place: both version properties are added to
		// it.
		if (meta == null) {
			meta = new JsonObject();
		}

		meta.addProperty("acbadsversion", RemoteConfig.getAcbAdsSection());
		// getCachedString returns null for a missing key, so this value then ends in "_null", for
		// example "name_1_null".
		meta.addProperty("adapterversion", vendorName + "_" + RemoteConfig.getCachedString(vendor.toLowerCase(Locale.ENGLISH)));

		// A string switch needs a non-null eventName. Unknown names fall through to default and
		// are ignored.
		switch (eventName) {
			case "ad_show_success":
				if (AcbLog.isDebugging()) {
					AcbLog.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + adType + "; vendor====>" + vendorName + "; placement====>" + placement + "; adid====>" + adId + "; meta====>" + meta);
				}
				instance.logAdShow(adType, vendorName, placement, adId, meta);
				break;
			case "ad_click":
				if (AcbLog.isDebugging()) {
					AcbLog.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + adType + "; vendor====>" + vendorName + "; placement====>" + placement + "; adid====>" + adId + "; meta====>" + meta);
				}
				instance.logAdClick(adType, vendorName, placement, adId, meta);
				break;
			// All three adapter stages go to the same logAdRequest call, so the tracker cannot
			// tell success, request and failure apart.
			case "adapter_success":
			case "adapter_request":
			case "adapter_failed":
				// 只上报采样抽中的
				if (samplingEnabled) {
					if (AcbLog.isDebugging()) {
						AcbLog.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + adType + "; vendor====>" + vendorName + "; placement====>" + placement + "; adid====>" + adId + "; meta====>" + meta);
					}

					instance.logAdRequest(adType, vendorName, placement, adId, meta);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatch happens later, on the main thread, in posting order. params and meta are read only
	 * at that time, so callers should not change them after this call.
	 */
	public void logEvent(final String eventName, final Map<String, String> params, final JsonObject meta) {
		ThreadManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				ProcessUtils.runSafely(new Runnable() {
					@Override
					public void run() {
						dispatchEvent(eventName, params, meta);
					}

				}, "AcbTridentLogEventManager");
			}
		});
	}

	/**
	 * Unlike logEvent, this is not posted to the main handler. It goes through runSafely directly
	 * on the calling thread.
	 */
	public void setGdprState(final boolean granted) {
		ProcessUtils.runSafely(new Runnable() {
			@Override
			public void run() {
				AcbAPTrident.setGdprState(granted);
			}
		}, "AcbTridentLogEventManager");
	}
}
