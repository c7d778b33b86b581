/*
 * Maps AppLovin error codes to readable names and starts the AppLovin SDK once per process.
 * initialize posts the setup to the given handler. There the SDK is started under a performance
 * trace, the stored GDPR consent is applied, and the helper is marked initialized. The caller's
 * runnable is posted back to the thread that called initialize, whether setup succeeded or threw.
 * After a successful setup, a call runs the runnable at once on the caller's thread.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import net.vallara.AcbUserConfig;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;

public class AppLovinAdapterHelper {
    /**
     * Set only when both the SDK start and the consent call return without throwing. It is
     * volatile so the write made on the handler's thread is seen by later callers on other
     * threads.
     */
    private static volatile boolean initialized;

    /**
     * Codes not listed, 0 among them, fall to UNSPECIFIED_ERROR; for example, -102 gives
     * FETCH_AD_TIMEOUT and 7 gives UNSPECIFIED_ERROR.
     */
    public static String describeError(int errorCode) {
        switch (errorCode) {

            case -22:
                return "SDK_DISABLED";
            case -103:
                return "NO_NETWORK";
            case -102:
                return "FETCH_AD_TIMEOUT";
            case 204:
                return "NO_FILL";
            case -6:
                return "UNABLE_TO_RENDER_AD";
            case -8:
                return "INVALID_AD_TOKEN";
            case -7:
                return "INVALID_ZONE";
            case -800:
                return "INVALID_RESPONSE";
            case -201:
                return "UNABLE_TO_PRECACHE_IMAGE_RESOURCES";
            case -202:
                return "UNABLE_TO_PRECACHE_VIDEO_RESOURCES";
            case -200:
                return "UNABLE_TO_PRECACHE_RESOURCES";
            case -900:
                return "INVALID_URL";
            case -700:
                return "UNABLE_TO_PREPARE_NATIVE_AD";
            case -702:
                return "NATIVE_AD_IMPRESSION_ALREADY_TRACKED";
            case -300:
                return "INCENTIVIZED_NO_AD_PRELOADED";
            case -400:
                return "INCENTIVIZED_UNKNOWN_SERVER_ERROR";
            case -500:
                return "INCENTIVIZED_SERVER_TIMEOUT";
            case -600:
                return "INCENTIVIZED_USER_CLOSED_VIDEO";
            default:
                return "UNSPECIFIED_ERROR";
        }
    }

    /**
     * Until a setup has finished, each call posts another task. The flag check inside the task
     * makes the later tasks return early, but each of them still posts its own runnable.
     */
    public synchronized static void initialize(final Application application, final Runnable runnable, Handler handler) {
        if (initialized) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Created on the calling thread, so it needs that thread's Looper and sends the runnable
        // back there rather than to the thread behind handler.
        final Handler mainHandler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // only the first call count
                    if (initialized) {
                        // Returning here still passes through the finally below, so this caller's
                        // runnable is posted too.
                        return;
                    }
                    AcbLog.debug("ApplovinAdCommon", "initialize");

                    String traceId = FirebasePerfTracer.startTrace(
                            "adapter_init",
                            "vendor", "APPLOVIN");
                    try {
                        AppLovinSdk.initializeSdk(application.getApplicationContext());

                    } finally {
                        FirebasePerfTracer.endTrace(traceId);
                    }

                    // gdpr
                    setGdprConsent(AcbUserConfig.getInstance().isGdprConsentGranted());

                    // After a caught failure the flag stays false, so the next initialize call
                    // tries the whole setup again.
                    initialized = true;
                } catch (Throwable e) {
                    // just in case of any exception
                    AcbLog.error("ApplovinAdCommon", "init exception:  " + Log.getStackTraceString(e));
                } finally {
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                }
            }
        });
    }

    public static synchronized void setGdprConsent(boolean gdprConsent) {

        String traceId = FirebasePerfTracer.startTrace(
                "adapter_init_gdpr",
                "vendor", "APPLOVIN");
        try {
            // Takes the application from AcbContext, so callers pass only the flag. The trace
            // opened above is closed by the finally even if this call throws.
            AppLovinPrivacySettings.setHasUserConsent(gdprConsent, AcbContext.getApplication());

        } finally {
            FirebasePerfTracer.endTrace(traceId);
        }
    }


    public synchronized static boolean isInitialized() {
        return initialized;
    }
}
