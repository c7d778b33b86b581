/*
 * Forwards activity start and stop events, a customer user id, a GDPR flag and ad events to a
 * content provider through ProviderCaller. Lifecycle events go synchronously to the sync target,
 * and the setters and ad events go asynchronously to the async target. Every call passes the
 * static appContext, which only the constructor assigns, so an instance must be created before
 * init's callbacks fire or the setters run. The ad methods build a Bundle of extras and drop the
 * event when required ad fields are missing.
 */
package net.vallara.trident;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.trident.inner.TridentInitChecker;
import net.vallara.trident.inner.TridentProvider;
import net.vallara.autopilot.utils.ProviderCaller;
import net.vallara.land.utils.Logger;

public class AcbAPTrident {
    /**
     * Static, so it is shared by every instance, and each new instance overwrites it. The
     * lifecycle callbacks, the static setters and logAdEvent all read it.
     */
    private static Context appContext = null;

    public AcbAPTrident(Context context) {
        appContext = context;
    }

    /**
     * Returns with no effect for a null application or when TridentInitChecker refuses. Otherwise
     * it registers one lifecycle listener on the application.
     */
    public static void init(Application application) {
        if (application == null) {
            return;
        }

        if (!TridentInitChecker.shouldInitialize(application)) {
            Logger.debug(" already initialize");
            return;
        }
        //侦听Activity启动与停止事件
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Runs on every activity start. Only start and stop are forwarded; the other
                // callbacks do nothing.
                ProviderCaller.callProvider(appContext, TridentProvider.getSyncTarget(appContext), "CALL_ON_ACTIVITY_START", null, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The stop counterpart of the start call, sent the same synchronous way.
                ProviderCaller.callProvider(appContext, TridentProvider.getSyncTarget(appContext), "CALL_ON_ACTIVITY_STOP", null, null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The value travels in the extras Bundle, and the provider call's arg is null.
     */
    public static void setCustomerUserId(String customerUserId) {
        Bundle extra = new Bundle();
        extra.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", customerUserId);
        ProviderCaller.callProviderAsync(appContext, TridentProvider.getAsyncTarget(appContext), "CALL_SET_CUSTOMER_USERID", null, extra);
    }

    /**
     * Sends the boolean in the extras, asynchronously like setCustomerUserId.
     */
    public static void setGdprState(boolean state) {
        Bundle extra = new Bundle();
        extra.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", state);
        ProviderCaller.callProviderAsync(appContext, TridentProvider.getAsyncTarget(appContext), "CALL_SET_GDPR", null, extra);
    }

    /**
     * Sends nothing when adType, adVendor, placementName or adUnitId is null or empty. For
     * example, logAdShow("banner", "v", "home", "", null) returns before any call.
     */
    private void logAdEvent(String eventName, Double eventValue,
                            String adType, String adVendor, String placementName, String adUnitId, JsonObject metaJson) {
        JsonObject extraJson = new JsonObject();
        if (TextUtils.isEmpty(adType) || TextUtils.isEmpty(adVendor) || TextUtils.isEmpty(placementName)) {
            return;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        extraJson.addProperty("ad_type", adType);
        extraJson.addProperty("ad_vendor", adVendor);
        extraJson.addProperty("ad_placement_name", placementName);
        extraJson.addProperty("ad_unit_id", adUnitId);


        // The event name is always put. The value is added only when non-null, and every caller
        // passes null. The meta JSON is added only when non-empty. extraJson already holds the
        // four ad fields here, so it is always included.
        Bundle extra = new Bundle();
        extra.putString("EXTRA_KEY_EVENT_NAME", eventName);
        if (eventValue != null) {
            extra.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }
        if (metaJson != null && !metaJson.isEmpty()) {
            extra.putString("EXTRA_KEY_META_JSON", metaJson.toString());
        }
        if (!extraJson.isEmpty()) {
            extra.putString("EXTRA_KEY_EXTRA_JSON", extraJson.toString());
        }
        ProviderCaller.callProviderAsync(appContext, TridentProvider.getAsyncTarget(appContext), "CALL_LOG_APP_EVENT", null, extra);
    }

    /**
     * Each public log method only picks the event name: "ad_request", "ad_click" or "ad_show".
     */
    public void logAdRequest(String adType, String adVendor, String placementName, String adUnitId, JsonObject metaJson) {
        logAdEvent("ad_request", null, adType, adVendor, placementName, adUnitId, metaJson);
    }

    public void logAdClick(String adType, String adVendor, String placementName, String adUnitId, JsonObject metaJson) {
        logAdEvent("ad_click", null, adType, adVendor, placementName, adUnitId, metaJson);
    }

    public void logAdShow(String adType, String adVendor, String placementName, String adUnitId, JsonObject metaJson) {
        logAdEvent("ad_show", null, adType, adVendor, placementName, adUnitId, metaJson);
    }


}
