/*
 * Connects AppsFlyer install attribution to the app's analytics. startTracking checks that the SDK
 * is present, that tracking is allowed, a sampling threshold and a configured key, then registers
 * a conversion listener and starts the SDK. When conversion data arrives and differs from the last
 * stored JSON, recordInstallConversion runs behind a persisted flag. It stores the raw data, logs
 * deep-link fields and click-time bucket events, resolves a sale point from the ad set name and
 * sends a summary event. loadInstallInfo later rebuilds an InstallInfo from that stored JSON,
 * reusing the same ad set name parsers, and every persisted value lives in the single
 * "Appsflyer_SharedPreference" store.
 */
package com.tormerio.app.analytics.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.analytics.AnalyticsDispatcher;
import com.tormerio.app.utils.AnalyticsEnabledChecker;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.commons.config.ConfigCenter;
import com.tormerio.commons.utils.TimeUtils;
import com.tormerio.commons.utils.InsightLog;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.land.notify.NotificationCenter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerPublisher {

	/**
	 * Volatile so the double-checked locking in getInstance never exposes a partly built instance
	 * to another thread.
	 */
	private static volatile AppsFlyerPublisher instance = null;
	/**
	 * Lazy caches of stored values: an empty id or a zero time means not loaded yet, so the store
	 * is read again on the next call.
	 */
	private static String appsFlyerId;
	private static long appsFlyerTime;
	/**
	 * Each entry is unit prefix (s, m or d), underscore, then lower-upper bounds in that unit;
	 * "uplimit" marks the last bucket of a unit and pushes the real upper bound to the third
	 * field, e.g. "s_30-uplimit-60" covers 30 to 60 seconds.
	 */
	private static final String[] clickToInstallBuckets =
			new String[] { "s_0-10", "s_10-20", "s_20-30", "s_30-uplimit-60", "m_1-5", "m_5-10", "m_10-60", "m_60-uplimit-1440", "d_1-2", "d_2-uplimit-1000" };
	/**
	 * The "downlimit" entry catches negative gaps, i.e. a click time later than the install time.
	 */
	private static final String[] clickToDownloadBuckets =
			new String[] { "s_downlimit-0", "s_0-5", "s_5-10", "s_10-15", "s_15-30", "s_30-60", "s_60-uplimit-" + Integer.MAX_VALUE };

	/**
	 * The context is stored only when the instance is first created; contexts passed on later
	 * calls are ignored.
	 */
	public static AppsFlyerPublisher getInstance(Context context) {
		if (instance == null) {
			synchronized (AppsFlyerPublisher.class) {
				if (instance == null) {
					instance = new AppsFlyerPublisher();
					instance.context = context.getApplicationContext();
				}
			}
		}
		return instance;
	}

	private Context context;

	private boolean started = false;

	/**
	 * Returns the first bucket whose range [down, up) contains the gap in seconds, after scaling
	 * the bounds by 60 for minutes or 86400 for days. For a 90 s gap the second buckets fail and
	 * "m_1-5" matches because 60 <= 90 < 300. The label keeps only the first two bound fields, so
	 * an upper-limit bucket reports as "s_30-uplimit", and "" comes back when no bucket fits.
	 */
	private String findBucket(long timegap, String[] buckets) {
		for (String bucket : buckets) {
			String[] s = bucket.split("_");
			String[] numbers = s[1].split("-");

			if (numbers[0].equals("downlimit")) {
				if (timegap < 0) {
					return bucket;
				}
				continue;
			}

			long down = Long.valueOf(numbers[0]);
			// A two-field entry holds its upper bound in the second field; an "uplimit" entry
			// holds it in the third.
			long up = Long.valueOf(numbers.length == 2 ? numbers[1] : numbers[2]);

			if ("s".equals(s[0]) && timegap >= down && timegap < up) {
				return s[0] + "_" + numbers[0] + "-" + numbers[1];
			} else if ("m".equals(s[0]) && timegap >= down * 60 && timegap < up * 60) {
				return s[0] + "_" + numbers[0] + "-" + numbers[1];
			} else if ("d".equals(s[0]) && timegap >= down * 60 * 60 * 24 && timegap < up * 60 * 60 * 24) {
				return s[0] + "_" + numbers[0] + "-" + numbers[1];
			}
		}
		return "";
	}

	/**
	 * Takes the text after the first "prd", keeps its leading run of digits and dots, and accepts
	 * it only if the whole run is a dotted version or a plain integer. "us_prd1.2.3x" gives
	 * "1.2.3"; "prd1." gives "0" because the match "1" differs from the run "1."; no "prd" gives
	 * "0".
	 */
	private String extractPrdVersion(String afAdset) {
		int prdIndex = afAdset.indexOf("prd");
		if (prdIndex != -1) {
			String verString = afAdset.substring(prdIndex + 3);
			if (!TextUtils.isEmpty(verString)) {
				StringBuilder stringBuilder = new StringBuilder();
				char[] charArray = verString.toCharArray();
				for (char c : charArray) {
					if ((c >= '0' && c <= '9') || c == '.') {
						stringBuilder.append(c);
					} else {
						break;
					}
				}
				Pattern versionPattern = Pattern.compile("((\\d+\\.)+\\d+)|\\d+");
				Matcher matcher = versionPattern.matcher(stringBuilder.toString());
				if (!matcher.find() || !stringBuilder.toString().equals(matcher.group(0))) {
					return "0";
				}
				return stringBuilder.toString();
			}

		}
		return "0";
	}

	/**
	 * Starts tracking when allowed and analytics are enabled; otherwise stops the SDK, but only
	 * when analytics are enabled.
	 */
	public static void updateTracking() {
		Context context = AppContextProvider.getInstance().getContext();
		if (FrameworkConfig.getInstance().isTrackingAllowed()) {
			if (AnalyticsEnabledChecker.isEnabled(context)) {
				startTracking();
			}
		} else {
			if (AnalyticsEnabledChecker.isEnabled(context)) {
				AppsFlyerLib.getInstance().stopTracking(true, context);
			}
		}
	}

	/**
	 * Each stage has its own try block so a failure in one is logged and the later stages still
	 * run. The recorded flag is set at the end even if stages failed, so later conversion
	 * callbacks skip all of this.
	 */
	private void recordInstallConversion(Map<String, String> map) {
		KeyValueStore keyValueStore = HyperDataStore.getStore("Appsflyer_SharedPreference");

		if(!keyValueStore.getBoolean("libappframework_key_appsflyer_recorded", false)) {
			/* 上报深度延迟数据 */
			try {
				reportDeepLink(map);
			} catch (Exception e) {
				// 获取Appsflyer深度链接数据失败
				AnalyticsDispatcher.logEventWithArgs("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(e));
			}

			try {
				// reportClickTime keeps its own flag, so it may already have run even when this
				// method has not.
				reportClickTime(map);
				recordSalePoint(map);
			} catch (Exception e) {
				//获取Appsflyer点击时间失败
				AnalyticsDispatcher.logEventWithArgs("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(e));
			}

			/* 上报激活数据 */
			try {
				Map<String, String> valueMap = new HashMap<>();
				// The af_-prefixed key wins and the plain key is the fallback; the same order is
				// used for the ad set name below.
				String adsetId = map.get("af_adset_id");
				if (TextUtils.isEmpty(adsetId)) {
					adsetId = map.get("adset_id");
				}
				if (!TextUtils.isEmpty(adsetId)) {
					valueMap.put("adset_id", adsetId);
				}
				String afAdSet = map.get("af_adset");
				if (TextUtils.isEmpty(afAdSet)) {
					afAdSet = map.get("adset");
				}
				if (!TextUtils.isEmpty(afAdSet)) {
					valueMap.put("adset", afAdSet);
				}
				if (map != null) {
					try {
						// Flattens the whole callback map into "{key1:value1,key2:value2}", or "no
						// value" when the map is empty.
						StringBuilder stringBuilder = new StringBuilder();
						Set<Map.Entry<String, String>> entries = map.entrySet();
						for (Map.Entry<String, String> entry : entries) {
							String value = entry.getKey() + ":" + entry.getValue() + ",";
							stringBuilder.append(value);
						}
						if (stringBuilder.length() > 0) {
							stringBuilder.deleteCharAt(stringBuilder.length() - 1);
							stringBuilder = new StringBuilder("{" + stringBuilder + "}");
						} else {
							stringBuilder.append("no value");
						}
						valueMap.put("result", stringBuilder.toString());
					} catch (Exception e) {
					}
				}

				// The raw ad set name is sent only when a field can't be parsed from it, so the
				// event shows which names the parsers miss.
				if ("unknown".equals(parseAdSetAge(afAdSet))) {
					InsightLog.debug("AppsFlyerPublisher", "AdSet_Age_Unknown");
					String value = TextUtils.isEmpty(afAdSet) ? "adset_null" : afAdSet;
					valueMap.put("adset_age", value);
				}
				if (AppsFlyerData.InstallInfo.Gender.UNKNOWN == parseAdSetGender(afAdSet)) {
					InsightLog.debug("AppsFlyerPublisher", "AdSet_Gender_Unknown");
					String value = TextUtils.isEmpty(afAdSet) ? "adset_null" : afAdSet;
					valueMap.put("adset_gendor", value);
				}
				// recordSalePoint ran above, so this reads any sale point it just stored; "0"
				// means no version was found in the name.
				if ("0".equals(getAdSetSalePoint()) || TextUtils.isEmpty(getAdSetSalePoint())) {
					InsightLog.debug("AppsFlyerPublisher", "AdSet_SalePoint_Unknown");
					String value = TextUtils.isEmpty(afAdSet) ? "adset_null" : afAdSet;
					valueMap.put("adset_sale_point", value);
				}

				AnalyticsDispatcher.logEventWithParams("APPSFLYER_CALLBACK_RESULT", valueMap);

			} catch (Exception e) {
				AnalyticsDispatcher.logEventWithArgs("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(e));
			}

			keyValueStore.putBoolean("libappframework_key_appsflyer_recorded", true);
		}
	}

	/**
	 * Reads the JSON that reportDeepLink stored. When nothing is stored or it fails to parse, a
	 * fresh InstallInfo is returned with no setters called.
	 */
	public static AppsFlyerData.InstallInfo loadInstallInfo(Context context) {
		KeyValueStore keyValueStore = HyperDataStore.getStore("Appsflyer_SharedPreference");
		JSONObject json = null;
		String jsonStr = keyValueStore.getString("libAppFramework_AppsFlyerPublisher", null);
		if (jsonStr != null) {
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e) {
				// json stays null
			}
		}

		AppsFlyerData.InstallInfo info = new AppsFlyerData.InstallInfo();
		if (json != null) {
			info.setInstallStatus(parseOrganicStatus(json.optString("af_status", "")));
			info.setMediaSource(json.optString("media_source", ""));
			String campaignId = json.optString("af_c_id", "");
			info.setCampaignId(TextUtils.isEmpty(campaignId) ? json.optString("campaign_id", "") : campaignId);
			info.setCampaign(json.optString("campaign", ""));
			info.setAgency(json.optString("agency", ""));

			String adSet = json.optString("af_adset", "");
			if (TextUtils.isEmpty(adSet)) {
				adSet = json.optString("adset", "");
			}
			info.setAdGroup(json.optString("adgroup", ""));
			info.setAdGroupId(json.optString("adgroup_id", ""));

			info.setChannel(json.optString("af_channel", ""));

			info.setPaid(json.optBoolean("is_paid", false));
			info.setFacebook(json.optBoolean("is_fb", false));
			info.setAge(parseAdSetAge(adSet));
			info.setGender(parseAdSetGender(adSet));
			String salePoint = getAdSetSalePoint();
			// A missing stored sale point is reported as "0", the same value used when the name
			// has no version.
			info.setSalePoint(TextUtils.isEmpty(salePoint)?"0":salePoint );

			String adId = json.optString("af_ad_id", "");
			info.setAdId(TextUtils.isEmpty(adId) ? json.optString("ad_id", "") : adId);

			info.setAdSet(adSet);

			String adsetId = json.optString("af_adset_id");
			info.setAdSetId(TextUtils.isEmpty(adsetId) ? json.optString("adset_id") : adsetId);

			info.setRawData(json);

			// Search channel is true when af_channel equals "search" or "uac_search", ignoring
			// case.
			info.setSearchChannel("search".equalsIgnoreCase(json.optString("af_channel"))
					|| "uac_search".equalsIgnoreCase(json.optString("af_channel")));

			info.setTestData(false);

		}
		return info;
	}

	public static String getAppsFlyerId() {
		// Only a non-empty value is cached, so an empty stored id is read from the store again on
		// every call.
		if (TextUtils.isEmpty(appsFlyerId)) {
			appsFlyerId = HyperDataStore.getStore("Appsflyer_SharedPreference").getString("LIBAPPFRAMEWORKAPPFLYERID", "");
		}
		return appsFlyerId;
	}

	//解析广告组投放年龄信息
	private static String parseAdSetAge(String adsetname) {
		// Spaces are removed and the name is wrapped in dashes so a number at either edge can
		// still match the delimited pattern. A bracketed form with three dash fields, such as
		// "[18-24-M]", yields "18-24". Otherwise the first one or two digit number between '-' or
		// '+' delimiters is used: "US-25+-Android" becomes "-US-25+-Android-", matches "-25+", and
		// returns "25+" with the trailing delimiter kept.
		if (TextUtils.isEmpty(adsetname)) {
			return "unknown";
		}
		adsetname = "-" + adsetname.replaceAll(" ", "") + "-";


		if (adsetname.contains("[") && adsetname.contains("]")) {
			String[] s = adsetname.substring(adsetname.indexOf("[") + 1,
					adsetname.indexOf("]")).split("-");
			if (s.length == 3) {
				return s[0] + "-" + s[1];
			}
		}

		String pattern = "(-|\\+)[0-9]{1,2}(-|\\+)";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(adsetname);

		if (m.find()) {
			String result = m.group(0);
			if (result.startsWith("-") || result.startsWith("+")) {
				result = result.substring(1);
			}
			return result;
		} else {
			return "unknown";
		}
	}

	/**
	 * Runs only while no sale point is stored. A name with no version still stores "0", which is
	 * non-empty, so later calls do nothing.
	 */
	private void recordSalePoint(Map<String, String> map) {

		if (map == null) return;
		if (map.size() == 0) return;

		if (TextUtils.isEmpty(getAdSetSalePoint())) {
			String adsetName = map.get("af_adset");
			// A literal "null" from the callback is treated like a missing af_adset.
			if (TextUtils.isEmpty(adsetName) || "null".equalsIgnoreCase(adsetName))
				adsetName = map.get("adset");
			if (!TextUtils.isEmpty(adsetName)) {
				String salePoint = extractPrdVersion(adsetName);

				Map<String, String> flurryMap = new HashMap<>();
				flurryMap.put("AdSet", adsetName);
				flurryMap.put("SalePoint", salePoint);
				AnalyticsDispatcher.logEventWithParams("ResolvedSalePoint", flurryMap);

				HyperDataStore.getStore("Appsflyer_SharedPreference")
						.putString("libappframework_key_adset_salepoint", salePoint);
			}
		}

	}

	public static long getAppsFlyerTime() {
		// Zero means not loaded, so a stored time of zero causes a store read on every call.
		if (appsFlyerTime == 0) {
			appsFlyerTime = HyperDataStore.getStore("Appsflyer_SharedPreference").getLong("LIBAPPFRAMEWORKAPPFLYERTIME", 0);
		}
		return appsFlyerTime;
	}

	private static AppsFlyerData.InstallInfo.Gender parseAdSetGender(String adsetname) {

		if (TextUtils.isEmpty(adsetname)) {
			return AppsFlyerData.InstallInfo.Gender.UNKNOWN;
		}

		// Same normalisation as parseAdSetAge, so gender tokens at the start or end of the name
		// are delimited too.
		adsetname = "-" + adsetname.replaceAll(" ", "") + "-";

		// In the bracketed three-field form the third field decides, case-insensitively; any other
		// letter falls through to the checks below.
		if (adsetname.contains("[") && adsetname.contains("]")) {
			String[] s = adsetname.substring(adsetname.indexOf("[") + 1,
					adsetname.indexOf("]")).split("-");
			if (s.length == 3) {
				if ("F".equals(s[2].toUpperCase())) {
					return AppsFlyerData.InstallInfo.Gender.FEMALE;
				} else if ("M".equals(s[2].toUpperCase())) {
					return AppsFlyerData.InstallInfo.Gender.MALE;
				}
			}
		}

		// Removes every character except ASCII letters, digits, CJK ideographs and parentheses
		// before searching for the Chinese gender characters. The male character is checked first,
		// so a name containing both gives MALE.
		String simplifyString = adsetname.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
		if (simplifyString != null) {
			if (simplifyString.contains("男")) {
				return AppsFlyerData.InstallInfo.Gender.MALE;
			} else if (simplifyString.contains("女")) {
				return AppsFlyerData.InstallInfo.Gender.FEMALE;
			}
		}

		// Delimited tokens only, e.g. "US-F-25" becomes "-US-F-25-" and matches "-F-". The male
		// pattern runs first, so a name with both kinds of token is MALE.
		String malePattern = "(-|\\+)(M|m|male|Male|MALE)(-|\\+)";
		Pattern maleR = Pattern.compile(malePattern);
		Matcher maleM = maleR.matcher(adsetname);
		if (maleM.find()) {
			return AppsFlyerData.InstallInfo.Gender.MALE;
		}


		String femalePattern = "(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)";
		Pattern femaleR = Pattern.compile(femalePattern);
		Matcher femaleM = femaleR.matcher(adsetname);
		if (femaleM.find()) {
			return AppsFlyerData.InstallInfo.Gender.FEMALE;
		}


		return AppsFlyerData.InstallInfo.Gender.UNKNOWN;
	}

	/**
	 * Sends two "lib_1" events bucketing the click-to-install and click-to-package-install gaps in
	 * seconds. Its flag is set only after both events, so every early return leaves it unset and a
	 * later callback can try again.
	 */
	private void reportClickTime(Map<String, String> map) {
		if (map == null) return;
		if (map.size() == 0) return;

		// Parses the callback's "yyyy-MM-dd HH:mm:ss" strings in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		KeyValueStore keyValueStore =
				HyperDataStore.getStore("Appsflyer_SharedPreference");
		if (keyValueStore.getBoolean("HasReportAppsflyerClickEvent", false))
			return;

		String clickTime = map.get("click_time");
		String installTime = map.get("install_time");
		InsightLog.debug("AppsFlyerPublisher", "ClickTime: " + clickTime);
		InsightLog.debug("AppsFlyerPublisher", "InstallTime: " + installTime);
		if (TextUtils.isEmpty(clickTime)) return;
		if (TextUtils.isEmpty(installTime)) return;

		long firstInstallTime;
		try {
			PackageInfo packageInfo = AppContextProvider.getInstance().getContext().getPackageManager().getPackageInfo(AppContextProvider.getInstance().getContext().getPackageName(), 0);
			// The package's first install time is converted by TimeUtils before it is compared
			// with the parsed click time.
			firstInstallTime = TimeUtils.toStandardTime(packageInfo.firstInstallTime);
			InsightLog.debug("AppsFlyerPublisher", "FirstInstallTime: " + format.format(firstInstallTime));
		} catch (PackageManager.NameNotFoundException e) {
			InsightLog.debug("AppsFlyerPublisher", "FirstInstallTime: No Value");
			e.printStackTrace();
			return;
		}

		// Parsing with a ParsePosition returns null on bad input instead of throwing, hence the
		// null checks.
		Date dateClick = format.parse(clickTime, new ParsePosition(0));
		if (dateClick == null) {
			InsightLog.debug("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTime);
		}
		Date dateInstall = format.parse(installTime, new ParsePosition(0));
		if (dateInstall == null) {
			InsightLog.debug("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTime);
		}
		if (dateClick == null || dateInstall == null)
			return;


		// Both gaps are in whole seconds. A click at 10:00:00 and an install at 10:00:25 give 25,
		// which falls in "s_20-30".
		long clickToInstall = (dateInstall.getTime() - dateClick.getTime()) / 1000;
		long clickToDownload = (firstInstallTime - dateClick.getTime()) / 1000;

		String value = findBucket(clickToInstall, clickToInstallBuckets);
		if (TextUtils.isEmpty(value)) {
			InsightLog.debug("AppsFlyerPublisher", "ClickToInstallTime - empty: " + clickToInstall);
		} else {
			InsightLog.debug("AppsFlyerPublisher", "ClickToInstallTime: " + value);
		}

		Map<String, Object> clickToInstallValues = new HashMap<>();
		// The event is sent even when no bucket matched, with an empty value.
		clickToInstallValues.put("clicktoinstall", value);
		AnalyticsDispatcher.logAppsFlyerEvent("lib_1", clickToInstallValues);


		value = findBucket(clickToDownload, clickToDownloadBuckets);
		if (TextUtils.isEmpty(value)) {
			InsightLog.debug("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + clickToDownload);
		} else {
			InsightLog.debug("AppsFlyerPublisher", "ClickToDownloadTime: " + value);
		}

		Map<String, Object> clickToDownloadValues = new HashMap<>();
		clickToDownloadValues.put("clicktodownloadtime", value);
		AnalyticsDispatcher.logAppsFlyerEvent("lib_1", clickToDownloadValues);

		keyValueStore.putBoolean("HasReportAppsflyerClickEvent", true);
	}

	private static AppsFlyerData.InstallInfo.InstallStatus parseOrganicStatus(String status) {
		// Matching ignores case; any other value, including empty, is UNKNOWN.
		if ("non-organic".equalsIgnoreCase(status)) {
			return AppsFlyerData.InstallInfo.InstallStatus.NON_ORGANIC;
		} else if ("organic".equalsIgnoreCase(status)) {
			return AppsFlyerData.InstallInfo.InstallStatus.ORGANIC;
		} else {
			return AppsFlyerData.InstallInfo.InstallStatus.UNKNOWN;
		}
	}

	public static void startTracking() {
		if (!isAppsFlyerAvailable()) return;
		if (!FrameworkConfig.getInstance().isTrackingAllowed()) return;
		// Sampling gate: tracking runs only when the user token is below FlyerSendProbability
		// times 10. With the default of 100 the threshold is 1000, and with 30 it is 300.
		if (FrameworkConfig.getInstance().getUserToken() >= ConfigCenter.getInstance().getInt(100, new String[] { "libCommons", "Analytics", "FlyerSendProbability" }) * 10) {
			return;
		}

		String flyerKey = ConfigCenter.getInstance().getString("libCommons", "Analytics", "FlyerKey");
		if (!TextUtils.isEmpty(flyerKey)) {

			// Pairs with the setCustomerIdAndTrack call on the background thread below.
			AppsFlyerLib.getInstance().waitForCustomerUserId(true);
			String senderid = ConfigCenter.getInstance().getString("libFramework", "Push", "SenderID");
			if (!TextUtils.isEmpty(senderid))
				AppsFlyerLib.getInstance().enableUninstallTracking(senderid);
			KeyValueStore keyValueStore =
					HyperDataStore.getStore("Appsflyer_SharedPreference");
			// The AppsFlyer UID is written only when it differs from the stored one, which keeps
			// getAppsFlyerId's store fallback current.
			if (!TextUtils.equals(keyValueStore.getString("LIBAPPFRAMEWORKAPPFLYERID", ""), AppsFlyerLib.getInstance().getAppsFlyerUID(AppContextProvider.getInstance().getContext()))) {
				keyValueStore.putString("LIBAPPFRAMEWORKAPPFLYERID", AppsFlyerLib.getInstance().getAppsFlyerUID(AppContextProvider.getInstance().getContext()));
			}

			// The listener is registered before the SDK is started with the key.
			AppsFlyerLib.getInstance().registerConversionListener(AppContextProvider.getInstance().getContext(), new AppsFlyerConversionListener() {
				@Override
				public void onInstallConversionDataLoaded(Map<String, String> map) {
					if (InsightLog.checkDebuggable())
						InsightLog.debug("AppsFlyerPublisher", "onInstallConversionDataLoaded" + map.toString());

					KeyValueStore keyValueStore =
							HyperDataStore.getStore("Appsflyer_SharedPreference");
					// Records the time of the first conversion callback only; later callbacks
					// leave it unchanged.
					if (!keyValueStore.contains("LIBAPPFRAMEWORKAPPFLYERTIME")) {
						keyValueStore.putLong("LIBAPPFRAMEWORKAPPFLYERTIME", System.currentTimeMillis());
					}

					String last = keyValueStore.getString("libAppFramework_AppsFlyerPublisher", "");
					// Skips data identical to the JSON stored by reportDeepLink, so a repeated
					// callback with the same data does no work.
					if (TextUtils.equals(new JSONObject(map).toString(), last))
						return;


					AppsFlyerPublisher.getInstance(AppContextProvider.getInstance().getContext()).recordInstallConversion(map);
					try {
						// The config refresh runs before the broadcast, and a failure in either is
						// logged as a conversion failure.
						ConfigCenter.getInstance().refreshConfig();
						sendResultBroadcast();
					} catch (Exception e) {
						AnalyticsDispatcher.logEventWithArgs("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(e));
					}

				}

				@Override
				public void onInstallConversionFailure(String s) {
					InsightLog.debug("onInstallConversionFailure", s);
					AnalyticsDispatcher.logEventWithArgs("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(s) ? "empty_failreason" : s);
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> map) {
					InsightLog.debug("onAppOpenAttribution", map.toString());
				}

				@Override
				public void onAttributionFailure(String s) {
					InsightLog.debug("onAttributionFailure", s);
				}
			});

			// The cast requires the provider's context to be the Application object.
			AppsFlyerLib.getInstance().startTracking((Application) AppContextProvider.getInstance().getContext(), flyerKey);

			new Thread(new Runnable() {
				@Override
				public void run() {
					AppsFlyerLib.getInstance().setCustomerIdAndTrack(FrameworkConfig.getInstance().getCustomerUserId(), AppContextProvider.getInstance().getContext());
				}
			}).start();

			InsightLog.debug("AppsFlyerPublisher", "Start Tracking");
		} else {
			InsightLog.error("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
		}
	}

	/**
	 * The raw map is stored first because loadInstallInfo and the duplicate check in the listener
	 * read it. The event carries only non-empty fields and is skipped when none are present.
	 */
	private void reportDeepLink(Map<String, String> map) {
		if (map == null) return;
		if (map.size() == 0) return;

		KeyValueStore keyValueStore = HyperDataStore.getStore("Appsflyer_SharedPreference");
		JSONObject json = new JSONObject(map);
		keyValueStore.putString("libAppFramework_AppsFlyerPublisher", json.toString());
		InsightLog.debug("AppsFlyerPublisher", "Record message: " + json.toString());

		Map<String, String> flurryMap = new HashMap<>();
		String afStatus = map.get("af_status");
		if (!TextUtils.isEmpty(afStatus)) {
			flurryMap.put("af_status", afStatus);
		}
		String mediaSource = map.get("media_source");
		if (!TextUtils.isEmpty(mediaSource)) {
			flurryMap.put("media_source", mediaSource);
		}
		String campaignId = map.get("af_c_id");
		// Same af_-first fallback as loadInstallInfo uses, so both report the same campaign id.
		if (TextUtils.isEmpty(campaignId)) {
			campaignId = map.get("campaign_id");
		}

		if (!TextUtils.isEmpty(campaignId)) {
			flurryMap.put("campaign_id", campaignId);
		}
		String campaign = map.get("campaign");
		if (!TextUtils.isEmpty(campaign)) {
			flurryMap.put("campaign", campaign);
		}
		String agency = map.get("agency");
		if (!TextUtils.isEmpty(agency)) {
			flurryMap.put("agency", agency);
		}
		String siteId = map.get("af_siteid");
		if (!TextUtils.isEmpty(siteId)) {
			flurryMap.put("af_siteid", siteId);
		}
		String channel = map.get("af_channel");
		if (!TextUtils.isEmpty(channel)) {
			flurryMap.put("af_channel", channel);
		}


		if (flurryMap.size() > 0) {
			AnalyticsDispatcher.logEventWithParams("AppsFlyerDeepLinkEvent", flurryMap);
		}
	}


	/**
	 * Referencing the class throws NoClassDefFoundError when the SDK is missing at runtime, which
	 * turns into false here.
	 */
	private static boolean isAppsFlyerAvailable() {
		try {
			AppsFlyerLib.class.getName();
			return true;
		} catch (NoClassDefFoundError e) {
			return false;
		}
	}

	/**
	 * Notifies listeners in this process through NotificationCenter, then sends the same action as
	 * a broadcast limited to this package and the framework permission. Broadcast errors are
	 * ignored.
	 */
	private static void sendResultBroadcast() {

		Intent intent = new Intent("hs.app.appsflyer.result");
		intent.setPackage(AppContextProvider.getInstance().getContext().getPackageName());
		// Listeners in this process subscribe on the notify bus.
		NotificationCenter.publish("hs.app.appsflyer.result");

		try {
			AppContextProvider.getInstance().getContext().sendBroadcast(intent, AppUtils.getFrameworkPermission(AppContextProvider.getInstance().getContext()));
		} catch (Exception ignore) {
		}
	}

	/**
	 * Empty means no sale point was ever resolved; "0" means one was resolved but the ad set name
	 * had no version.
	 */
	private static String getAdSetSalePoint(){
		return HyperDataStore.getStore("Appsflyer_SharedPreference")
				.getString("libappframework_key_adset_salepoint","");
	}
}
