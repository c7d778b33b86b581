package net.vallara.apevent;

import android.app.Application;

/**
 * The app-event module: holds the application, the customer user id its events carry and the
 * user's GDPR consent.
 */
public class AcbAPEvent {
    /**
     * Static, so there is one value per process, and the latest setter call wins.
     */
    private static Application application;
    private static String customerUserId;
    private static boolean gdprConsentGranted;

    public static void initialize(Application app) {
        application = app;
    }

    public static void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public static void setGdprConsentGranted(boolean granted) {
        gdprConsentGranted = granted;
    }
}
