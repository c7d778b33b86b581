/*
 * Placeholder delegate that logs each query and returns zero for both total usage and first
 * session start.
 */
package net.vallara.land.session;

import net.vallara.land.utils.Logger;

public class DefaultSessionDelegate extends BaseSessionDelegate {

    private static DefaultSessionDelegate instance;

    DefaultSessionDelegate() {

        // Each construction overwrites the static reference with the newest instance.
        instance = this;
    }

    @Override
    public float getTotalUsageSeconds() {
        Logger.info("LogSessionDelegate", "getTotalUsageSeconds");
        return 0;
    }

    @Override
    public long getFirstSessionStartTime() {
        Logger.info("LogSessionDelegate", "getFirstSessionStartTime");
        return 0;
    }
}
