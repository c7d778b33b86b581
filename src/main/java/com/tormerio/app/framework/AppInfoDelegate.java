package com.tormerio.app.framework;

/**
 * What the framework learns about the user and the app's use from the application's modules.
 */
public interface AppInfoDelegate {
    boolean isGdprAccepted();

    /**
     * FrameworkConfig divides this by 10 to get a percentage.
     */
    int getTestUserToken();

    boolean isFirstSession();

    boolean isFirstLaunch();

    boolean isFirstSessionAfterUpgrade();

    boolean isFirstLaunchAfterUpgrade();

    String getUniqueId();

    int getTotalSessionCount();

    long getFirstSessionStartTime();

    float getTotalUsageSeconds();
}
