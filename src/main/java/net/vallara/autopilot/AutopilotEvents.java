/*
 * Sends analytics events to the Autopilot provider, each as an asynchronous call carrying a Bundle
 * and a CALL_ constant. The context comes from setContext, which Autopilot.initialize calls; until
 * then appContext is null. The value variants put EXTRA_KEY_EVENT_VALUE only when a value is
 * given, so a missing value leaves the key absent rather than sending zero.
 */
package net.vallara.autopilot;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class AutopilotEvents {
    private static Context appContext = null;


    /**
     * Package-private; in the shown code it is set only from Autopilot.initialize.
     */
    static void setContext(Context context) {
        appContext = context;
    }

    public static void logAdShow() {
        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_LOG_AD_SHOW", null, null);
    }

    public static void logAppEvent(String eventName) {
        logAppEventWithValue(eventName, null);
    }

    /**
     * A null eventValue omits the value key. eventName is not checked.
     */
    public static void logAppEventWithValue(String eventName, Double eventValue) {
        Bundle arg = new Bundle();
        arg.putString("EXTRA_KEY_EVENT_NAME", eventName);

        if (null != eventValue) {
            arg.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }

        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_LOG_APP_EVENT", null, arg);
    }

    public static void logTopicEvent(String topicId, String eventName) {
        logTopicEventWithValue(topicId, eventName, null);
    }

    public static void logTopicEventWithValue(String topicId, String eventName, Double eventValue) {
        Bundle arg = new Bundle();
        // A null or empty topic shows an error and sends nothing. eventName is not checked.
        if (TextUtils.isEmpty(topicId)) {
            net.vallara.autopilot.utils.ErrorNotifier.show(appContext, "topicID must not be null. (topicID: " + topicId + ")");
            return;
        }
        arg.putString("EXTRA_KEY_TOPIC_ID", topicId);

        arg.putString("EXTRA_KEY_EVENT_NAME", eventName);

        if (null != eventValue) {
            arg.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }

        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_LOG_TOPIC_EVENT", null, arg);
    }

    /**
     * Maps each AdType to a fixed click label, e.g. BannerAds becomes "ad_click_banner". The
     * default branch would send an empty label; a null type throws at the switch.
     */
    public static void logAdClick(AdType type, String adnetworkname) {
        String logadtype = "";
        switch (type) {
            case NativeAds:
                logadtype = "ad_click_native";
                break;
            case InterstitialAds:
                logadtype = "ad_click_interstitial";
                break;
            case RewardedVideoAds:
                logadtype = "ad_click_rewarded_video";
                break;
            case BannerAds:
                logadtype = "ad_click_banner";
                break;
            default:
                break;
        }
        Bundle arg = new Bundle();
        arg.putString("EXTRA_KEY_AD_TYPE", logadtype);
        arg.putString("EXTRA_KEY_AD_NETWORK", adnetworkname);

        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_LOG_AD_CLICK", null, arg);
    }

    public static enum AdType {
        NativeAds,
        InterstitialAds,
        RewardedVideoAds,
        BannerAds
    }

}
