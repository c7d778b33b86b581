/*
 * Pushes the current consent, read from GdprManager, into several companion SDKs, picking them by
 * the InitOption flags. syncAds sends numeric codes for every state. The other syncs send a
 * boolean only when the state is ACCEPTED or DECLINED, and do nothing otherwise. Most calls run
 * inside SafeRunner.runSafely together with the message strings given to it.
 */
package net.vallara.uniform.gdpr;

import android.content.Context;

import net.vallara.AcbUserConfig;
import net.vallara.apevent.AcbAPEvent;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.land.gdpr.GdprManager;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.utils.AppUtils.SafeRunner;
import net.vallara.land.utils.Logger;
import net.vallara.trident.AcbAPTrident;
import net.vallara.uniform.InitOption;
import net.vallara.uniform.support.AutopilotBridge;

public class ConsentPropagator {

    private static void syncAds(Context context) {
        // The state comes from GdprManager, while the region flag comes from GdprFacade, that is,
        // from ConsentManager.
        final GdprState state = GdprManager.getInstance(context).getState();
        // UNKNOWN gives user code 6 whatever the region. Otherwise a GDPR user gives 4 and anyone
        // else 5. For example, a GDPR user in TO_BE_CONFIRMED gives 4.
        final int gdprUser = state == GdprState.UNKNOWN ? 6 : (GdprFacade.isGdprUser() ? 4 : 5);
        // ACCEPTED gives 1 and DECLINED gives 2; every other state, including UNKNOWN and
        // TO_BE_CONFIRMED, gives 3.
        final int gdprGranted = state == GdprState.ACCEPTED ? 1 : (state == GdprState.DECLINED ? 2 : 3);
        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbUserConfig.getInstance().setGdprStatus(gdprUser, gdprGranted);
                Logger.debugTagged("HSGDPR", "AcbAds setGdprInfo->gdprUser=" + gdprUser + ", gdprGranted=" + gdprGranted);
            }
        }, "AcbAds not found", "AcbAds should be upgraded to support GDPR");
    }

    /**
     * Each flag turns on one sync; the pairing of flags to SDKs is as written, e.g. the
     * advertising flag drives syncAutopilot.
     */
    public static void applyInitOption(InitOption option, Context context) {
        if (option.getEnableAdvertising()) {
            syncAutopilot(context);
        }
        if (option.getMainProcessFlag()) {
            syncH5Game(context);
        }
        if (option.getEnablePush()) {
            syncApEvent(context);
        }
        if (option.getEnableLocation()) {
            syncTrident(context);
        }
        if (option.getEnableAnalytics()) {
            syncAds(context);
        }
    }

    /**
     * This sync calls AutopilotBridge directly, without SafeRunner.
     */
    private static void syncAutopilot(Context context) {
        GdprState state = GdprManager.getInstance(context).getState();
        final boolean granted;
        if (state == GdprState.ACCEPTED) {
            granted = true;
        } else if (state == GdprState.DECLINED) {
            granted = false;
        } else {
            // UNKNOWN, TO_BE_CONFIRMED or any other state leaves the SDK untouched instead of
            // sending a default.
            return;
        }
        AutopilotBridge.setGdprConsent(context, granted);
    }

    private static void syncApEvent(Context context) {
        GdprState state = GdprManager.getInstance(context).getState();
        final boolean granted;
        if (state == GdprState.ACCEPTED) {
            granted = true;
        } else if (state == GdprState.DECLINED) {
            granted = false;
        } else {
            return;
        }
        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbAPEvent.setGdprConsentGranted(granted);
                Logger.debugTagged("HSGDPR", "APEvent setGdprConsentGranted " + granted);
            }
        }, "libAPEvent not found", "");
    }

    private static void syncTrident(final Context context) {
        GdprState state = GdprManager.getInstance(context).getState();
        final boolean granted;
        if (state == GdprState.ACCEPTED) {
            granted = true;
        } else if (state == GdprState.DECLINED) {
            granted = false;
        } else {
            return;
        }
        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                // An AcbAPTrident is constructed with the context before the static setter is
                // called.
                new AcbAPTrident(context);
                AcbAPTrident.setGdprState(granted);
                Logger.debugTagged("HSGDPR", "APEvent setGdprConsentGranted " + granted);
            }
        }, "libAPTrident not found", "");
    }

    private static void syncH5Game(Context context) {
        GdprState state = GdprManager.getInstance(context).getState();
        final boolean granted;
        if (state == GdprState.ACCEPTED) {
            granted = true;
        } else if (state == GdprState.DECLINED) {
            granted = false;
        } else {
            return;
        }
        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbH5GameManager.setGDPRConsentGranted(granted);
                Logger.debugTagged("HSGDPR", "AcbH5Game setGdprConsentGranted " + granted);
            }
        }, "libAcbH5Game not found", "");
    }

}
