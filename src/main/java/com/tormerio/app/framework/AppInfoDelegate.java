package com.tormerio.app.framework;

/**
 * What the framework learns about the user and the app's use from the application's modules.
 */
public interface AppInfoDelegate {
    boolean isGdprAccepted();

    int getTestUserToken();

    boolean isSessionValid();

    boolean isFeatureEnabled();

    boolean isUpdateAvailable();

    boolean isVersionMismatch();

    String getUniqueId();

    int getTotalSessionCount();

    long getFirstSessionStartTime();

    float getTotalUsageSeconds();
}
