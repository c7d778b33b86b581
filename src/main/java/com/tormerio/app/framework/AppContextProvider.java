package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;

import com.tormerio.app.alerts.impl.AlertController;
import com.tormerio.app.analytics.AnalyticsDispatcher;
import com.tormerio.app.analytics.appsflyer.AppsFlyerPublisher;
import com.tormerio.app.rtot.RtotManager;
import com.tormerio.commons.config.ConfigStore;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.ProviderUtils;

/**
 * Holds the application for the framework and hands it the application's life: config, sessions
 * and GDPR changes.
 */
public class AppContextProvider {
    private static final AppContextProvider instance = new AppContextProvider();

    private Application application;
    private AppInfoDelegate delegate;

    public static AppContextProvider getInstance() {
        return instance;
    }

    /**
     * Logging and the config are usable from here on.
     */
    public void init(Application application, String userToken, AppInfoDelegate delegate) {
        this.application = application;
        this.delegate = delegate;
        InsightLog.init(application);
        ProviderUtils.markStartTime();
        ConfigStore.init(application);
    }

    /**
     * The application; null before init.
     */
    public Context getContext() {
        return application;
    }

    AppInfoDelegate getDelegate() {
        return delegate;
    }

    public void onCreate() {
        // Needs the context ConfigStore.init stored. AlertController is made here, so it sees
        // every activity resumed from now on.
        ConfigStore.startRemoteRefresh();
        RtotManager.getInstance();
        AlertController.getInstance();
        AppsFlyerPublisher.updateTracking();
    }

    public void onSessionStart() {
        AnalyticsDispatcher.updateSession();
        EventBus.sendEvent("hs.app.session.SESSION_START");
    }

    public void onSessionEnd() {
        EventBus.sendEvent("hs.app.session.SESSION_END");
    }

    public void onGdprStateChanged() {
        // Consent drives both analytics and install tracking, so both are refreshed.
        AnalyticsDispatcher.updateSession();
        AppsFlyerPublisher.updateTracking();
    }
}
