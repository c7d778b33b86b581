/*
 * Forwards manual-session, customer-id and GDPR-consent calls to the Autopilot library. Each
 * method first checks that the Autopilot class can be loaded, then calls the library directly. If
 * a class or method cannot be resolved, it logs the error and sends the same request to the app's
 * Autopilot content provider through ProviderCaller. Any other throwable is rethrown as a
 * RuntimeException on debuggable builds; on other builds it is dropped and the provider route is
 * used.
 */
package net.vallara.uniform.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.Autopilot;
import net.vallara.autopilot.AutopilotSession;
import net.vallara.land.utils.Logger;

/**
 * Every public method follows the same shape: availability check, direct call, error triage, then
 * provider fallback.
 */
public class AutopilotBridge {
    private static final String tag = "AutopilotBridge";

    /**
     * Both paths turn manual sessions on: flushSession and the provider's manual-session-enable
     * call each run the session manager's flush.
     */
    public static void enableManualSession(Context context) {
        // When the Autopilot class is absent, the method returns here, so neither the direct call
        // nor the provider call runs.
        if (!isAutopilotAvailable()) {
            return;
        }
        try {
            AutopilotSession.flushSession(context);
            return;
        } catch (NoClassDefFoundError e) {
            Logger.errorTagged(tag, e.getMessage());
        } catch (NoSuchMethodError e2) {
            Logger.errorTagged(tag, e2.getMessage());
        } catch (Throwable e3) {
            // On debuggable builds this crash stops the provider fallback from running; on other
            // builds the throwable is dropped without logging and the provider route is taken.
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(e3);
            }
        }
        // Direct call failed, go through the Autopilot content provider instead
        ProviderCaller.callWithRetry(context, getAutopilotProviderUri(context), "CALL_MANUAL_SESSION_ENABLE", null, null);
    }

    public static void startManualSession(Context context) {
        if (!isAutopilotAvailable()) {
            return;
        }
        try {
            AutopilotSession.startManualSession(context);
            return;
        } catch (NoClassDefFoundError e) {
            Logger.errorTagged(tag, e.getMessage());
        } catch (NoSuchMethodError e2) {
            Logger.errorTagged(tag, e2.getMessage());
        } catch (Throwable e3) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(e3);
            }
        }
        // The method name string selects the action in the provider; no extras are needed, so both
        // arguments are null.
        ProviderCaller.callWithRetry(context, getAutopilotProviderUri(context), "CALL_MANUAL_SESSION_START", null, null);
    }

    public static void endManualSession(Context context) {
        if (!isAutopilotAvailable()) {
            return;
        }
        try {
            AutopilotSession.endManualSession(context);
            return;
        } catch (NoClassDefFoundError e) {
            Logger.errorTagged(tag, e.getMessage());
        } catch (NoSuchMethodError e2) {
            Logger.errorTagged(tag, e2.getMessage());
        } catch (Throwable e3) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(e3);
            }
        }
        ProviderCaller.callWithRetry(context, getAutopilotProviderUri(context), "CALL_MANUAL_SESSION_END", null, null);
    }

    public static void setCustomerUserId(Context context, String customerUserId) {
        if (!isAutopilotAvailable()) {
            return;
        }
        try {
            Autopilot.setCustomerUserId(context, customerUserId);
            return;
        } catch (NoClassDefFoundError e) {
            Logger.errorTagged(tag, e.getMessage());
        } catch (NoSuchMethodError e2) {
            Logger.errorTagged(tag, e2.getMessage());
        } catch (Throwable e3) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(e3);
            }
        }
        // The id travels in the extras Bundle; a null customerUserId is put into it unchanged.
        Bundle arg = new Bundle();
        arg.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", customerUserId);
        ProviderCaller.callWithRetry(context, getAutopilotProviderUri(context), "CALL_SET_CUSTOMER_USERID", null, arg);
    }

    public static void setGdprConsent(Context context, boolean hasConsent) {
        if (!isAutopilotAvailable()) {
            return;
        }
        try {
            Autopilot.setGdprState(context, hasConsent);
            return;
        } catch (NoClassDefFoundError e) {
            Logger.errorTagged(tag, e.getMessage());
        } catch (NoSuchMethodError e2) {
            Logger.errorTagged(tag, e2.getMessage());
        } catch (Throwable e3) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(e3);
            }
        }
        // Both provider writes are best effort, failures are ignored
        try {
            Bundle arg = new Bundle();
            arg.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", hasConsent);
            ProviderCaller.callWithRetry(context, getAutopilotProviderUri(context), "CALL_SET_GDPR", null, arg);
        } catch (Throwable e4) {
        }
        try {
            // A separate provider stores the consent flag under key
            // prefs_key_is_gdpr_consent_granted in the file PREFS_AUTO_PILOT, independently of the
            // call above.
            Uri preferenceUri = Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.PreferenceProvider");
            Bundle preferenceArg = new Bundle();
            preferenceArg.putString("EXTRA_FILE_NAME", "PREFS_AUTO_PILOT");
            preferenceArg.putString("EXTRA_KEY", "prefs_key_is_gdpr_consent_granted");
            preferenceArg.putBoolean("EXTRA_VALUE", hasConsent);
            ProviderCaller.callWithRetry(context, preferenceUri, "METHOD_PUT_BOOLEAN", null, preferenceArg);
        } catch (Throwable e5) {
        }
    }

    private static boolean isAutopilotAvailable() {
        try {
            // Touching the class literal makes the runtime resolve Autopilot; if the library is
            // not on the classpath this throws NoClassDefFoundError, which is caught as Error.
            Autopilot.class.getName();
            return true;
        } catch (Error e) {
            Logger.errorTagged(tag, e.getMessage());
            return false;
        }
    }

    private static Uri getAutopilotProviderUri(Context context) {
        // The authority is the package name plus a fixed suffix, matching the scheme used for the
        // preference provider.
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.AutopilotProvider");
    }
}
