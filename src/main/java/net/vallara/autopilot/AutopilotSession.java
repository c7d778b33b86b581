/*
 * Controls sessions. flushSession flushes the SessionManager singleton in the current process and
 * ignores its context argument. Manual start and end go to the provider through the non-async
 * callProvider.
 */
package net.vallara.autopilot;

import android.content.Context;

import net.vallara.autopilot.core.SessionManager;

public class AutopilotSession {

    public static void flushSession(Context context) {
        SessionManager.getInstance().flush();
    }

    /**
     * Uses the passed context rather than Autopilot's stored one, so it does not need initialize
     * to have run.
     */
    public static void startManualSession(Context context) {
        net.vallara.autopilot.utils.ProviderCaller.callProvider(
                context.getApplicationContext(),
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(context),
                "CALL_MANUAL_SESSION_START", null, null);
    }

    public static void endManualSession(Context context) {
        net.vallara.autopilot.utils.ProviderCaller.callProvider(
                context.getApplicationContext(),
                net.vallara.autopilot.core.AutopilotProvider.getProviderUri(context),
                "CALL_MANUAL_SESSION_END", null, null);
    }
}
