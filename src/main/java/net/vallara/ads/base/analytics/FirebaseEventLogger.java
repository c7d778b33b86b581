/*
 * Turns ad pipeline events into Firebase Analytics events. reportAdEvent maps a pipeline event
 * name to a Firebase event name and a key, packs the parameter map into one value string, and
 * passes all three to logToFirebase. logToFirebase checks Firebase naming limits and then reads
 * the remote firebaseAnalyticsLevel to decide whether to send. An event that fails the checks is
 * replaced by one AcbAds_ErrorEvent carrying the joined text. Nothing is sent unless
 * AcbUserConfig.firebaseLogger is set, and the two regex patterns are compiled on first use and
 * shared by all later calls.
 */
package net.vallara.ads.base.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AcbUserConfig;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.HashUtils;

public class FirebaseEventLogger {
    // Event names reserved by Google / Firebase Analytics
    private static final String[] RESERVED_EVENT_NAMES = {"ad_activeview", "ad_click", "ad_exposure", "ad_impression", "ad_query", "adunit_exposure", "app_clear_data", "app_uninstall", "app_update", "error", "first_open", "first_visit", "in_app_purchase", "notification_dismiss", "notification_foreground", "notification_open", "notification_receive", "os_update", "screen_view", "session_start", "user_engagement"};
    /**
     * Matches any character outside [0-9a-zA-Z_]. find() on it means a name holds a forbidden
     * character.
     */
    private static Pattern invalidCharPattern;
    /**
     * Matches a first character that is not an ASCII letter, so a key such as "1abc" fails.
     */
    private static Pattern leadingNonLetterPattern;

    /**
     * Debug builds throw AssertionError on the first rule broken, which is logged and gives false;
     * release builds return false at once. Rules: event and key at most 40 chars, value at most
     * 100, no reserved or prefixed event name, key starts with a letter, names only [0-9a-zA-Z_].
     */
    private static boolean isValidEvent(String eventName, String keyName, String value) {
        try {
            if (invalidCharPattern == null) {
                invalidCharPattern = Pattern.compile("[^0-9a-zA-Z_]");
            }
            if (leadingNonLetterPattern == null) {
                leadingNonLetterPattern = Pattern.compile("^[^a-zA-Z]");
            }
            Matcher eventNameMatcher = invalidCharPattern.matcher(eventName);
            Matcher keyNameMatcher = invalidCharPattern.matcher(keyName);
            Matcher keyStartMatcher = leadingNonLetterPattern.matcher(keyName);
            // Debug builds check the rules in this order and stop at the first one broken, so the
            // message names only that rule.
            if (AcbLog.isDebugging()) {
                if (eventName.length() > 40) {
                    throw new AssertionError("firebase event name is > 40 character");
                } else if (keyName.length() > 40) {
                    throw new AssertionError("firebase key name is > 40 character");
                } else if (value.length() > 100) {
                    throw new AssertionError("firebase value is > 100 character");
                } else if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                    throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
                } else if (isAllowedEventName(eventName)) {
                    // The key's first character is checked before the character sets, so "9key"
                    // reports the letter rule even though it also has only allowed characters.
                    if (keyStartMatcher.find()) {
                        throw new AssertionError("firebase key name is not english letter");
                    } else if (eventNameMatcher.find() || keyNameMatcher.find()) {
                        throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
                    }
                } else {
                    throw new AssertionError("firebase event name is user google event " + eventName);
                }
            } else if (eventName.length() > 40) {
                return false;
            } else {
                if (keyName.length() > 40) {
                    return false;
                }
                if (value.length() > 100) {
                    return false;
                }
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz")) {
                    return false;
                }
                if (eventName.startsWith("GAI")) {
                    return false;
                }
                if (isAllowedEventName(eventName)) {
                    if (keyStartMatcher.find()) {
                        return false;
                    }
                    if (eventNameMatcher.find() || keyNameMatcher.find()) {
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable th) {
            // This catches the debug AssertionErrors too, so the method never throws. A broken
            // rule, or a null argument that fails on length() or matcher(), ends here as false. It
            // is sent to Crashlytics when that library is present.
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(th);
            } catch (Throwable ignored) {
                // crash reporting is optional
            }
            AcbLog.error("PatternSyntaxException : " + th);
            return false;
        }
        // Reached only from the debug branch when no rule was broken. Every release path has
        // already returned.
        return true;
    }

    private static boolean isAllowedEventName(String eventName) {
        // Exact, case-sensitive match against the reserved list, so "Screen_View" is allowed.
        for (int i = 0; i < RESERVED_EVENT_NAMES.length; i++) {
            if (eventName.equals(RESERVED_EVENT_NAMES[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint({"MissingPermission"})
    public static void logToFirebase(String eventName, String eventValueName, String eventValue) {
        String valueStr;
        // The bundle holds the single key/value pair and is built before the logger check. It is
        // unused when the logger is null.
        Bundle bundle = new Bundle();
        bundle.putString(eventValueName, eventValue);
        // With no logger nothing is sent, not even the error event below.
        if (AcbUserConfig.firebaseLogger != null) {
            if (isValidEvent(eventName, eventValueName, eventValue)) {
                int level;
                // Reads the string at info.app.firebaseAnalyticsLevel in the remote config.
                valueStr = RemoteConfig.getString("info", new String[]{"app", "firebaseAnalyticsLevel"});
                // A string switch: the hash code picks a case, then equals confirms it. "none"
                // gives 0, "debug" gives 1, and any other value, including an empty one, gives -1.
                switch (valueStr.hashCode()) {
                    case 3387192:
                        if (valueStr.equals("none")) {
                            level = 0;
                            break;
                        }
                        level = -1;
                        break;
                    case 95458899:
                        if (valueStr.equals("debug")) {
                            level = 1;
                            break;
                        }
                        level = -1;
                        break;
                    default:
                        level = -1;
                        break;
                }
                switch (level) {
                    // Level "none": the event is only written to the debug log and never sent.
                    case 0:
                        AcbLog.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + eventValueName + "; value====>" + eventValue);
                        return;
                    // Level "debug": every valid event is sent.
                    case 1:
                        AcbLog.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + eventValueName + "; value====>" + eventValue);
                        AcbUserConfig.firebaseLogger.logFirebaseEvent(eventName, bundle);
                        return;
                    default:
                        // Any other level sends only events whose name starts with AcbAds_Info_.
                        // From reportAdEvent these are the ad_show_success and ad_show_impression
                        // events, mapped to AcbAds_Info_Impression.
                        if (eventName.startsWith("AcbAds_Info_")) {
                            AcbLog.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + eventValueName + "; value====>" + eventValue);
                            AcbUserConfig.firebaseLogger.logFirebaseEvent(eventName, bundle);
                            return;
                        }
                        return;
                }
            }
            // An invalid event is sent as an error no matter which level is set. Its parts are
            // joined without separators and cut to 100 characters, so eventName
            // "AcbAds_AppShowAd", key "click" and value "x" become "AcbAds_AppShowAdclickx".
            String joinedString = eventName + eventValueName + eventValue;
            valueStr = joinedString.length() > 100 ? joinedString.substring(0, 100) : joinedString;
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_event", valueStr);
            AcbUserConfig.firebaseLogger.logFirebaseEvent("AcbAds_ErrorEvent", errorBundle);
            AcbLog.debug("flurryModify_firebase", "this data is exceed firebase limit");
        }
    }

    public static void reportAdEvent(String eventName, Map<String, String> eventValue) {
        int eventType;
        String firebaseEventName;
        String joinedString;
        // First step: each known pipeline name gets an index for the second switch, and any other
        // name gets -1.
        switch (eventName) {
            case "adapter_cancel":
                eventType = 21;
                break;
            case "adapter_failed":
                eventType = 20;
                break;
            case "ad_show_failed":
                eventType = 9;
                break;
            case "ad_click":
                eventType = 11;
                break;
            case "ad_close":
                eventType = 12;
                break;
            case "ad_fetch":
                eventType = 5;
                break;
            case "ad_show_success":
                eventType = 8;
                break;
            case "adapter_request":
                eventType = 19;
                break;
            case "strategy_success":
                eventType = 15;
                break;
            case "ad_load":
                eventType = 0;
                break;
            case "ad_fetch_success":
                eventType = 6;
                break;
            case "strategy_cancel":
                eventType = 17;
                break;
            case "strategy_failed":
                eventType = 16;
                break;
            case "ad_preload":
                eventType = 4;
                break;
            case "bid":
                eventType = 23;
                break;
            case "adapter_success":
                eventType = 22;
                break;
            case "strategy_start":
                eventType = 14;
                break;
            case "ad_show_impression":
                eventType = 10;
                break;
            case "ad_fetch_failed":
                eventType = 7;
                break;
            case "ad_reward":
                eventType = 13;
                break;
            case "ad_load_success":
                eventType = 2;
                break;
            case "bid_success":
                eventType = 24;
                break;
            case "bid_failed":
                eventType = 25;
                break;
            case "ad_load_cancel":
                eventType = 1;
                break;
            case "ad_discard":
                eventType = 18;
                break;
            case "ad_load_failed":
                eventType = 3;
                break;
            default:
                eventType = -1;
                break;
        }
        String keyName;
        // Second step: the index picks the Firebase event name and key. Load, preload and fetch
        // events go to AcbAds_AppLoadAd, and load results go to AcbAds_AppLoadAdFinished. Show
        // events go to AcbAds_AppShowAd, except show success and impression, which go to
        // AcbAds_Info_Impression. Strategy and discard events go to AcbAds_StrategyRequest, and
        // adapter and bid events go to AcbAds_AdapterRequest.
        switch (eventType) {
            case 0:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "load";
                joinedString = buildParamString(eventValue);
                break;
            case 1:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "cancel";
                joinedString = buildParamString(eventValue);
                break;
            case 2:
                firebaseEventName = "AcbAds_AppLoadAdFinished";
                keyName = "load_success";
                joinedString = buildParamString(eventValue);
                break;
            case 3:
                firebaseEventName = "AcbAds_AppLoadAdFinished";
                keyName = "failed";
                joinedString = buildParamString(eventValue);
                break;
            case 4:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "preload";
                joinedString = buildParamString(eventValue);
                break;
            case 5:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "fetch";
                joinedString = buildParamString(eventValue);
                break;
            case 6:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "fetch_success";
                joinedString = buildParamString(eventValue);
                break;
            case 7:
                firebaseEventName = "AcbAds_AppLoadAd";
                keyName = "fetch_failed";
                joinedString = buildParamString(eventValue);
                break;
            case 8:
                firebaseEventName = "AcbAds_Info_Impression";
                keyName = "show";
                joinedString = buildParamString(eventValue);
                break;
            case 9:
                firebaseEventName = "AcbAds_AppShowAd";
                keyName = "show_failed";
                joinedString = buildParamString(eventValue);
                break;
            case 10:
                firebaseEventName = "AcbAds_Info_Impression";
                keyName = "thirdparty";
                joinedString = buildParamString(eventValue);
                break;
            case 11:
                firebaseEventName = "AcbAds_AppShowAd";
                keyName = "click";
                joinedString = buildParamString(eventValue);
                break;
            case 12:
                firebaseEventName = "AcbAds_AppShowAd";
                keyName = "close";
                joinedString = buildParamString(eventValue);
                break;
            case 13:
                firebaseEventName = "AcbAds_AppShowAd";
                keyName = "reward";
                joinedString = buildParamString(eventValue);
                break;
            // strategy_start packs only placement_name and strategy_type. This string is not cut
            // to 100 characters, so a longer one fails validation and becomes an error event.
            case 14:
                firebaseEventName = "AcbAds_StrategyRequest";
                keyName = "strategy_start";
                joinedString = joinParams(eventValue, Arrays.asList(new String[]{"placement_name", "strategy_type"}));
                break;
            case 15:
                firebaseEventName = "AcbAds_StrategyRequest";
                keyName = "strategy_success";
                joinedString = buildParamString(eventValue);
                break;
            case 16:
                firebaseEventName = "AcbAds_StrategyRequest";
                keyName = "strategy_failed";
                joinedString = buildParamString(eventValue);
                break;
            case 17:
                firebaseEventName = "AcbAds_StrategyRequest";
                keyName = "strategy_cancel";
                joinedString = buildParamString(eventValue);
                break;
            case 18:
                // The pipeline name ad_discard is sent under the key discard_ad.
                firebaseEventName = "AcbAds_StrategyRequest";
                keyName = "discard_ad";
                joinedString = buildParamString(eventValue);
                break;
            case 19:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "request";
                joinedString = buildParamString(eventValue);
                break;
            case 20:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "failed";
                joinedString = buildParamString(eventValue);
                break;
            case 21:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "cancel";
                joinedString = buildParamString(eventValue);
                break;
            case 22:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "request_success";
                joinedString = buildParamString(eventValue);
                break;
            case 23:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "bid";
                joinedString = buildParamString(eventValue);
                break;
            case 24:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "bid_success";
                joinedString = buildParamString(eventValue);
                break;
            case 25:
                firebaseEventName = "AcbAds_AdapterRequest";
                keyName = "bid_failed";
                joinedString = buildParamString(eventValue);
                break;
            default:
                // Unknown pipeline names log nothing at all, with no error event.
                return;
        }
        logToFirebase(firebaseEventName, keyName, joinedString);
    }

    private static String joinParams(Map<String, String> eventValue, List<String> list) {
        StringBuilder joinedString = new StringBuilder();
        for (String str : list) {
            // A separator is added only after earlier output and only for a present key. Missing
            // keys add nothing, so {placement_name: "Home"} alone gives "Home" and both keys give
            // "Home$&x".
            if (joinedString.length() != 0) {
                joinedString.append(eventValue.containsKey(str) ? "$&" : "");
            }
            joinedString.append(eventValue.containsKey(str) ? eventValue.get(str) : "");
        }
        return joinedString.toString();
    }

    private static String buildParamString(Map<String, String> eventValue) {
        StringBuilder builder = new StringBuilder();
        // The output order is placement, vendor code, the last 10 characters of the hashed ids,
        // reason, reason_description, elapsed_time and ui_tag. Parts are joined with "$&", and
        // empty or missing parts are skipped with their separator.
        String placementName = eventValue.get("placement_name");
        String vendor = eventValue.get("vendor");
        String id = HashUtils.hash(buildIdString(eventValue));
        String reason = eventValue.get("reason");
        String reasonDescription = eventValue.get("reason_description");
        String elapsedTime = eventValue.get("elapsed_time");
        String uiTag = eventValue.get("ui_tag");
        if (!TextUtils.isEmpty(placementName)) {
            // The placement is cut to 30 characters to leave room for the rest within the
            // 100-character limit.
            builder.append(placementName.length() >= 30 ? placementName.substring(0, 30) : placementName);
        }
        Map defaultValues = RemoteConfig.getDefaultValues();
        // The vendor is looked up by its lower-case name in the remote default values. If
        // placement_name is empty the result starts with "$&".
        if (!TextUtils.isEmpty(vendor) && defaultValues != null) {
            String vendorPart;
            if (defaultValues.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                vendorPart = "$&" + defaultValues.get(vendor.toLowerCase(Locale.ENGLISH));
            } else {
                // An unknown vendor is reported as its own AcbAds_FirebaseTest event, and its
                // entry falls back to the value stored under "other".
                logToFirebase("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                vendorPart = "$&" + defaultValues.get("other");
            }
            builder.append(vendorPart);
        }
        if (!TextUtils.isEmpty(id)) {
            // The ids are hashed, and only the last 10 characters go in. substring needs the hash
            // to have at least 10 characters.
            builder.append("$&" + id.substring(id.length() - 10, id.length()));
        }
        if (!TextUtils.isEmpty(reason)) {
            builder.append("$&" + reason);
        }
        if (!TextUtils.isEmpty(reasonDescription)) {
            builder.append("$&" + reasonDescription);
        }
        if (!TextUtils.isEmpty(elapsedTime)) {
            builder.append("$&" + elapsedTime);
        }
        if (!TextUtils.isEmpty(uiTag)) {
            // A ui_tag equal to the placement name, ignoring case, is shortened to "0" to save
            // space.
            builder.append(uiTag.equalsIgnoreCase(placementName) ? "$&0" : "$&" + uiTag);
        }
        String joinedParams = builder.toString();
        // Cutting to 100 keeps the value within isValidEvent's value limit, so these events are
        // not rejected for length.
        if (joinedParams.length() > 100) {
            joinedParams = joinedParams.substring(0, 100);
        }
        return joinedParams;
    }

    private static String buildIdString(Map<String, String> eventValue) {
        // Joins id0, id1 and id2 with "_", and each empty id drops its underscore. For example,
        // id0 "a", empty id1 and id2 "c" give "a_c".
        return new StringBuffer().append(TextUtils.isEmpty(eventValue.get("id0")) ? "" : eventValue.get("id0"))
                .append(TextUtils.isEmpty(eventValue.get("id1")) ? "" : "_")
                .append(TextUtils.isEmpty(eventValue.get("id1")) ? "" : eventValue.get("id1"))
                .append(TextUtils.isEmpty(eventValue.get("id2")) ? "" : "_")
                .append(TextUtils.isEmpty(eventValue.get("id2")) ? "" : eventValue.get("id2")).toString();
    }
}
