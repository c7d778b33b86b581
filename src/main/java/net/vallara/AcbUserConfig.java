package net.vallara;

import android.app.Application;
import android.os.Bundle;

import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.common.AdType;

/**
 * The user's settings the ads library follows: GDPR scope and consent (user 4 in scope, 5 out of
 * scope, 6 unknown; granted 1 accepted, 2 declined, 3 otherwise) and the logger analytics events
 * go to.
 */
public class AcbUserConfig {

    public interface FirebaseLogger {
        void logFirebaseEvent(String name, Bundle params);
    }

    /**
     * Volatile, so a logger set on one thread is seen by threads that report events.
     */
    public static volatile FirebaseLogger firebaseLogger;

    private static AcbUserConfig instance;

    /**
     * The defaults are unknown scope and neither answer, so consent stays off until setGdprStatus
     * is called.
     */
    private volatile int gdprUser = 6;
    private volatile int gdprGranted = 3;

    public static synchronized AcbUserConfig getInstance() {
        if (instance == null) {
            instance = new AcbUserConfig();
        }
        return instance;
    }

    public void initialize(Application application) {
        AcbContext.init(application);
    }

    public void setGdprStatus(int gdprUser, int gdprGranted) {
        this.gdprUser = gdprUser;
        this.gdprGranted = gdprGranted;
    }

    /**
     * Returns only the granted value; the scope is read through isGdprConsentGranted.
     */
    public int getGdprStatus() {
        return gdprGranted;
    }

    /**
     * Personal data may be used: the user accepted, or GDPR does not apply to them.
     */
    public boolean isGdprConsentGranted() {
        return gdprGranted == 1 || gdprUser == 5;
    }

    /**
     * The highest ad content rating the app allows (G, PG, T, MA), "unknow" when it sets none.
     */
    public String getContentRating() {
        return RemoteConfig.getString("unknow", "adAdapter", "maxAdContentRating");
    }

    public void setFirebaseLogger(FirebaseLogger logger) {
        firebaseLogger = logger;
    }

    /**
     * Whether the app may request count ads of this type for the placement.
     */
    public boolean isAdAllowed(AdType type, int count, String placementName) {
        // The type is not checked. Only a positive count, a placement name and an initialized
        // application decide.
        return count > 0 && placementName != null && AcbContext.getApplication() != null;
    }
}
