package net.vallara.trident.inner;

import android.app.Application;

/**
 * Trident is initialized once per process.
 */
public class TridentInitChecker {
    /**
     * Static, so the flag is per process.
     */
    private static boolean initialized;

    /**
     * True on the first call only.
     */
    public static synchronized boolean shouldInitialize(Application application) {
        // Synchronized, so two threads can never both get true.
        if (initialized) {
            return false;
        }
        initialized = true;
        return true;
    }
}
