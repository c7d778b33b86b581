/*
 * Static public facade that forwards configuration reads, user settings and lifecycle signals to a
 * content provider through ProviderCaller. Arguments and results travel in Bundles keyed by string
 * constants. initialize must run first, because it stores the application context that every
 * method except setCustomerUserId and setGdprState passes to the provider. The typed getters share
 * one path through getVariationToTest and return the caller's default, after showing an error,
 * when the value is null or conversion throws. Provider replies may carry an
 * AUTOPILOT_ASSERT_ERROR string, which is shown through ErrorNotifier without changing the result.
 */
package net.vallara.autopilot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.resource.Resource;

/**
 * 对外提供配置管理能力
 */
public class Autopilot {

    /**
     * Set once by initialize and null before that. It also acts as the already-initialized flag
     * that makes later initialize calls return early.
     */
    private static Context appContext = null;


    public static double getDouble(String topicID, String variationName, double defaultval) {

        try {
            // getVariationToTest catches its own exceptions, so a failed provider call arrives
            // here as null and takes the null branch, not the catch.
            Object value = getVariationToTest(topicID, variationName);
            if (null == value) {
                reportNullVariation(topicID, variationName);
                return defaultval;
            } else {
                return net.vallara.autopilot.utils.ValueConverter.toDouble(value);
            }

        } catch (Exception e) {
            reportVariationError(topicID, variationName, e);
            return defaultval;
        }
    }

    /**
     * Follows the same flow as getDouble, but converts with ValueConverter.toText.
     */
    public static String getString(String topicID, String variationName, String defaultval) {
        try {
            Object value = getVariationToTest(topicID, variationName);

            if (null == value) {
                reportNullVariation(topicID, variationName);
                return defaultval;
            } else {
                return net.vallara.autopilot.utils.ValueConverter.toText(value);
            }

        } catch (Exception e) {
            reportVariationError(topicID, variationName, e);
            return defaultval;
        }
    }

    /**
     * Unlike the scalar getters, this sends CALL_GET_VARIATION_RESOURCE and reads a Parcelable
     * Resource from the reply instead of going through getVariationToTest. It returns defaultval
     * when the Resource is absent or anything in the call throws.
     */
    public static BaseResource getResource(String topicID, String variationName, BaseResource defaultval) {
        try {
            Bundle arg = new Bundle();
            arg.putString("EXTRA_KEY_TOPIC_ID", topicID);
            arg.putString("EXTRA_KEY_VARIATION_NAME", variationName);
            Bundle callResult = net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_GET_VARIATION_RESOURCE", null, arg);
            // The class loader must be set before getParcelable, or unparcelling Resource from a
            // Bundle built in another process can fail because the default loader may not see this
            // library's classes.
            callResult.setClassLoader(Resource.class.getClassLoader());
            Resource resource = callResult.getParcelable("CALL_GET_VARIATION_RESOURCE");
            // The assert error is only shown; a non-null resource is still returned afterwards.
            if (!TextUtils.isEmpty(callResult.getString("AUTOPILOT_ASSERT_ERROR"))) {
                net.vallara.autopilot.utils.ErrorNotifier.show(appContext, callResult.getString("AUTOPILOT_ASSERT_ERROR"));
            }
            if (null == resource) {
                reportNullVariation(topicID, variationName);
                return defaultval;
            } else {
                net.vallara.autopilot.utils.AutopilotLog.debug("Autopilot-Variation", " topicID=" + topicID + " variationName=" + variationName + " value=" + resource);
                return resource;
            }

        } catch (Exception e) {
            // Falls through to the final return of defaultval.
            reportVariationError(topicID, variationName, e);
        }

        return defaultval;
    }

    /**
     * Only the first call does the setup. It stores the context, enables debug logging on
     * debuggable builds, hands the context to AutopilotEvents and registers lifecycle callbacks.
     * Any later call only reports and returns.
     */
    public static void initialize(Application context) {
        // Reported on every call, including repeated ones that exit early.
        net.vallara.autopilot.utils.ErrorNotifier.report("SafeBox Log AutopilotConfig initialize  :" + System.currentTimeMillis());

        if (appContext != null) {
            net.vallara.autopilot.utils.ErrorNotifier.report("AutoPilot has inited.");
            return;
        }

        appContext = context.getApplicationContext();

        if (net.vallara.autopilot.utils.AppUtils.isDebuggable(context.getApplicationContext())) {
            net.vallara.autopilot.utils.AutopilotLog.setEnabled(true);
            net.vallara.autopilot.utils.AutopilotLog.setDebugConfig(context.getApplicationContext(), true, true, true);
        }

        // AutopilotEvents keeps its own copy of the context, and this is the only shown place that
        // sets it, so events logged before initialize carry a null context.
        AutopilotEvents.setContext(appContext);

        // Only the start and stop of an activity are forwarded. Both use the non-async
        // callProvider against the background provider URI, and both ignore the result.
        context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext, net.vallara.autopilot.core.AutopilotProvider.getBackgroundProviderUri(appContext), "CALL_ON_ACTIVITY_START", null, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext, AutopilotProvider.getBackgroundProviderUri(appContext), "CALL_ON_ACTIVITY_STOP", null, null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

        });


        // the RTOT init call is made from the main process only
        if (net.vallara.autopilot.utils.AppUtils.isMainProcess(appContext)) {
            // This call is asynchronous, and processes other than the main one skip it entirely.
            net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_RTOT_INIT", null, null);
        }

        // The flag is written in every process on first initialize and does not wait for the async
        // CALL_RTOT_INIT above. The check only avoids rewriting a flag that is already set.
        if (!net.vallara.autopilot.core.LocalStore.isRtotInitialized(appContext)) {
            net.vallara.autopilot.core.LocalStore.markRtotInitialized(appContext);
        }


    }


    /**
     * Uses the caller's context rather than appContext, so it does not depend on initialize having
     * run.
     */
    public static void setCustomerUserId(Context context, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", value);
        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(context,
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(context),
                "CALL_SET_CUSTOMER_USERID", null, bundle);
    }

    /**
     * Uses the caller's context like setCustomerUserId. The boolean is sent under
     * EXTRA_KEY_GDPR_STATE_VALUE.
     */
    public static void setGdprState(Context context, boolean state) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", state);
        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(context,
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(context),
                "CALL_SET_GDPR", null, bundle);
    }

    /**
     * A null or empty topic is ignored silently, without any report.
     */
    public static void preloadResource(String topicID) {
        if (TextUtils.isEmpty(topicID)) {
            return;
        }

        Bundle argbundle = new Bundle();
        argbundle.putString("EXTRA_KEY_TOPIC_ID", topicID);

        net.vallara.autopilot.utils.ProviderCaller.callProviderAsync(
                appContext,
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext),
                "CALL_PRELOAD_RESOURCE",
                null,
                argbundle);
    }

    /**
     * The value is sent as a double under EXTRA_KEY_PROPERTY_VALUE. The non-async call's result is
     * ignored.
     */
    public static void setAudienceIntProperty(String key, double value) {
        Bundle arg = new Bundle();
        arg.putString("EXTRA_KEY_PROPERTY_NAME", key);
        arg.putDouble("EXTRA_KEY_PROPERTY_VALUE", value);
        net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext,
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext),
                "CALL_AUDIENCE_INT_PROPERTY", null, arg);
    }

    /**
     * Shares its message prefix with reportVariationError; this variant ends with "result is
     * null".
     */
    private static void reportNullVariation(String topicID, String variationName) {
        net.vallara.autopilot.utils.ErrorNotifier.show(appContext, "getVariationToTestNow err occur, topicID:" + topicID + " variationName:" + variationName + " msg: result is null");
    }

    private static void reportVariationError(String topicID, String variationName,
                                             Exception e) {
        // e.toString() adds the exception class name and message to the shown text.
        net.vallara.autopilot.utils.ErrorNotifier.show(appContext, "getVariationToTestNow err occur, topicID:" + topicID + " variationName:" + variationName + " msg:" + e.toString());
    }

    /**
     * Returns false when the call throws or the reply lacks the key, since Bundle.getBoolean
     * defaults to false. The early return after an assert error returns the same value as the
     * normal path.
     */
    public static boolean isConfigFetchFinished() {
        boolean ret = false;
        try {
            Bundle callResult = net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_GET_HASE_CONFIG_FETCH_FINISHED", null, new Bundle());
            ret = callResult.getBoolean("CALL_GET_HASE_CONFIG_FETCH_FINISHED");
            if (!TextUtils.isEmpty(callResult.getString("AUTOPILOT_ASSERT_ERROR"))) {
                net.vallara.autopilot.utils.ErrorNotifier.show(appContext, callResult.getString("AUTOPILOT_ASSERT_ERROR"));
                return ret;
            }
        } catch (Exception e) {
            // This failure path uses report rather than show, unlike the variation getters.
            net.vallara.autopilot.utils.ErrorNotifier.report("exception:" + e.getMessage());
        }

        return ret;
    }


    /**
     * Follows the same flow as getDouble, but converts with ValueConverter.toBoolean.
     */
    public static boolean getBoolean(String topicID, String variationName, boolean defaultval) {
        try {
            Object value = getVariationToTest(topicID, variationName);

            if (null == value) {
                reportNullVariation(topicID, variationName);
                return defaultval;
            } else {
                return net.vallara.autopilot.utils.ValueConverter.toBoolean(value);
            }

        } catch (Exception e) {
            reportVariationError(topicID, variationName, e);
            return defaultval;
        }
    }


    /**
     * Returns whatever Bundle.get holds under the call name, of any type, or null when the key is
     * missing or the call throws. Exceptions are shown, not rethrown, and the debug log runs on
     * every path.
     */
    private static Object getVariationToTest(String topicID, String variationName) {
        Object value = null;
        try {
            Bundle arg = new Bundle();
            arg.putString("EXTRA_KEY_TOPIC_ID", topicID);
            arg.putString("EXTRA_KEY_VARIATION_NAME", variationName);
            Bundle callResult = net.vallara.autopilot.utils.ProviderCaller.callProvider(appContext, net.vallara.autopilot.core.AutopilotProvider.getProviderUri(appContext), "CALL_GET_VARIATION_TO_TEST_NOW", null, arg);
            // The value is read before the assert check, so a reply can carry both a value and an
            // error, and the value is still returned.
            value = callResult.get("CALL_GET_VARIATION_TO_TEST_NOW");
            if (!TextUtils.isEmpty(callResult.getString("AUTOPILOT_ASSERT_ERROR"))) {
                net.vallara.autopilot.utils.ErrorNotifier.show(appContext, callResult.getString("AUTOPILOT_ASSERT_ERROR"));
            }
        } catch (Exception e) {
            net.vallara.autopilot.utils.ErrorNotifier.show(appContext, " Autopilot-Variation  fail" + " topicID="
                    + topicID + " variationName=" + variationName + " exception:" + e.getMessage());
        }

        net.vallara.autopilot.utils.AutopilotLog.debug("Autopilot-Variation", " topicID=" + topicID + " variationName="
                + variationName + " value=" + value);
        return value;
    }

}
