/*
 * Static shortcuts that forward each call to the ConsentManager singleton. ConsentManager.init
 * must have run before setGranted is called or a choice is made in the shown dialog, because both
 * write to its store.
 */
package net.vallara.uniform.gdpr;

import android.app.Activity;

import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;

public class GdprFacade {

    public static void show(Activity hostActivity, ConsentStyle style, String url, ConsentListener listener) {
        ConsentManager.getInstance().showConsentDialog(hostActivity, style, url, listener);
    }

    public static void addListener(GdprStateListener listener) {
        ConsentManager.getInstance().addListener(listener);
    }

    public static void setGranted(boolean granted) {
        ConsentManager.getInstance().setGranted(granted);
    }

    public static boolean isGdprUser() {
        return ConsentManager.getInstance().isGdprUser();
    }

    public static GdprState getConsentState() {
        return ConsentManager.getInstance().getConsentState();
    }
}
