/*
 * Static shortcuts to the totals that SessionManager keeps; reportAppOpened reads its usage
 * buckets through these. They read the persistent session store, so SessionManager.init() must
 * have run first.
 */
package net.vallara.uniform.session;

public class SessionStats {


    public static int getSessionCount() {
        return SessionManager.getInstance().getTotalSessionCount();
    }


    public static float getTotalUsageSeconds() {
        return SessionManager.getInstance().getTotalUsageSeconds();
    }


    public static long getFirstSessionStartTime() {
        return SessionManager.getInstance().getFirstSessionStartTime();
    }

}
