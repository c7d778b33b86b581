package net.vallara.h5game;

import android.content.Context;

/**
 * The H5 game module: holds the app context, the customer user id and the user's GDPR consent
 * for the games it opens.
 */
public class AcbH5GameManager {
    private static Context context;
    private static String customerUserId;
    private static boolean gdprConsentGranted;

    public static void initialize(Context ctx) {
        // Only the application context is kept, so no activity is held. A null ctx throws.
        context = ctx.getApplicationContext();
    }

    /**
     * The setters work without initialize being called first.
     */
    public static void setCustomerUserID(String id) {
        customerUserId = id;
    }

    public static void setGDPRConsentGranted(boolean granted) {
        gdprConsentGranted = granted;
    }
}
