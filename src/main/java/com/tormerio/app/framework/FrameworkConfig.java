package com.tormerio.app.framework;

/**
 * The framework's switches, from what the application's delegate tells.
 */
public class FrameworkConfig {
    private static final FrameworkConfig instance = new FrameworkConfig();

    public static FrameworkConfig getInstance() {
        return instance;
    }

    /**
     * A store build is none of the special editions.
     */
    public boolean isLocalVersion() {
        return false;
    }

    public boolean isPreviewVersion() {
        return false;
    }

    public boolean isDeveloperEdition() {
        return false;
    }

    public boolean isAckServiceVersion() {
        return false;
    }

    /**
     * Only with the user's GDPR consent.
     */
    public boolean isAnalyticsEnabled() {
        AppInfoDelegate delegate = AppContextProvider.getInstance().getDelegate();
        // Before init there is no delegate and so no consent: analytics stays off.
        return delegate != null && delegate.isGdprAccepted();
    }

    /**
     * The user's sampling token, 0 to 999.
     */
    public int getUserToken() {
        AppInfoDelegate delegate = AppContextProvider.getInstance().getDelegate();
        // 0 before init.
        return delegate == null ? 0 : delegate.getTestUserToken();
    }

    /**
     * The user's place among 100 equal shares, from the token.
     */
    public int getUserPercentage() {
        // Integer division: tokens 0 to 9 give 0, 537 gives 53, and 999 gives 99.
        return getUserToken() / 10;
    }

    /**
     * Install tracking and event logging follow the same consent as analytics.
     */
    public boolean isTrackingAllowed() {
        return isAnalyticsEnabled();
    }

    public boolean isLoggingEnabled() {
        return isAnalyticsEnabled();
    }

    public String getCustomerUserId() {
        AppInfoDelegate delegate = AppContextProvider.getInstance().getDelegate();
        // Null before init.
        return delegate == null ? null : delegate.getUniqueId();
    }
}
