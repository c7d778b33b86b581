/*
 * Bootstraps the app's shared modules in two phases, through one singleton. init stores the
 * Application context and the InitOption, sets up storage, logging and the context provider, and
 * can start the config framework. initModules must run afterwards, and it throws when no context
 * is stored. It loads launch info, then wires consent, sessions, config and each optional SDK
 * according to the InitOption flags. It then registers land-layer providers and finally fetches a
 * unique id asynchronously to hand to the enabled SDKs. The stored context and option stay in the
 * fields because listeners and callbacks read them later.
 */
package net.vallara.uniform;

import android.app.Application;
import android.content.Context;

import com.tormerio.app.framework.AppContextProvider;

import net.vallara.apevent.AcbAPEvent;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperDataStore.ProcessMode;
import net.vallara.land.app.AppContext;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.gdpr.GdprManager;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;
import net.vallara.land.launchinfo.LaunchInfoRegistry;
import net.vallara.land.session.Session;
import net.vallara.land.session.SessionListener;
import net.vallara.land.session.SessionTracker;
import net.vallara.land.tracking.TrackerManager;
import net.vallara.land.controller.StrategyManager;
import net.vallara.land.utils.ProcessUtils;
import net.vallara.land.utils.Logger;
import net.vallara.trident.AcbAPTrident;
import net.vallara.uniform.controller.UniformLandCallback;
import net.vallara.uniform.framework.FrameworkDelegate;
import net.vallara.uniform.config.ConfigProvider;
import net.vallara.uniform.launchinfo.LaunchInfoManager;
import net.vallara.uniform.gdpr.ConsentManager;
import net.vallara.uniform.gdpr.ConsentPropagator;
import net.vallara.uniform.gdpr.ConsentStateWatcher;
import net.vallara.uniform.location.LocationAdapter;
import net.vallara.uniform.session.SessionManager;
import net.vallara.uniform.session.UniformSessionDelegate;
import net.vallara.uniform.support.AdvertisingIdHelper;
import net.vallara.uniform.support.AutopilotBridge;
import net.vallara.uniform.support.AppEnvironment;

public class UniformManager {

    private Context context;
    private InitOption initOption;

    private UniformManager() {
    }

    /**
     * INSTANCE is created when getInstance first touches Holder, and JVM class initialization
     * makes that creation happen once.
     */
    private static class Holder {
        static UniformManager INSTANCE = new UniformManager();
    }

    public static UniformManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Only init calls this, when no option was given; it relies on init having set the context
     * field first.
     */
    private InitOption createDefaultOption() {
        return new InitOption.Builder(context)
                .build();
    }

    /**
     * The parameters shadow the fields of the same names, so each field is assigned from its
     * parameter. A null initOption is replaced by the default before it is stored.
     */
    public void init(Application context, String userToken, InitOption initOption) {
        this.context = context;
        if (initOption == null) {
            initOption = createDefaultOption();
        }
        this.initOption = initOption;
        // HyperDataStore is set up first, in multi-process or single-process mode according to the
        // option, ahead of the preference migration and the steps after it.
        HyperDataStore.init(this.context, initOption.getEnableMultiProcess() ? ProcessMode.MULTI_PROCESS : ProcessMode.SINGLE_PROCESS);
        PrefsMigrator.migrateLegacyPreferences(context);
        AppContext.getInstance().setProvider(new net.vallara.uniform.app.ContextProvider());
        Logger.init(this.context);
        if (initOption.getEnableConfig()) {
            // AppContextProvider receives the FrameworkDelegate here, and initModules calls its
            // onCreate under the same enableConfig flag.
            AppContextProvider.getInstance().init(context, userToken, new FrameworkDelegate());
        }
    }

    /**
     * The context check detects a missing init, but initOption is read without a null check, so
     * this relies on init having stored it.
     */
    public void initModules() throws RuntimeException {
        if (context == null) {
            throw new RuntimeException("please call UniformApplication.getInstance().attachBaseContext in your application's attachBaseContext() first");
        }
        // Launch info is loaded and registered first, so LaunchInfoRegistry has a provider before
        // the remaining modules start.
        LaunchInfoManager launchInfoManager = new LaunchInfoManager();
        launchInfoManager.loadLaunchInfo(context);
        LaunchInfoRegistry.getInstance().setProvider(launchInfoManager);

        Logger.debugTagged("HSApplication", "Application onCreate start, process name = " + ProcessUtils.getProcessName(context));

        // autoStart gates the consent setup: ConsentManager is initialized and ConsentStateWatcher
        // becomes the GDPR state source.
        if (initOption.getAutoStart()) {
            ConsentManager.getInstance().init(context);
            GdprManager.getInstance(context).setProvider(ConsentStateWatcher.getInstance());
        }

        // enableAdvertising also gates session tracking: SessionManager starts, SessionTracker
        // gets a delegate, and the autopilot bridge switches to manual sessions.
        if (initOption.getEnableAdvertising()) {
            SessionManager.getInstance().init((Application) context);
            SessionTracker.getInstance().setDelegate(new UniformSessionDelegate(context));
            AutopilotBridge.enableManualSession(context);
        }
        if (initOption.getEnableConfig()) {
            AppContextProvider.getInstance().onCreate();
            // Session start and end are forwarded to AppContextProvider, so the config framework
            // follows the app's sessions.
            SessionTracker.getInstance().addListener(new SessionListener() {
                @Override
                public void sessionStart(Session session) {
                    AppContextProvider.getInstance().onSessionStart();
                }

                @Override
                public void sessionEnd(Session session) {
                    AppContextProvider.getInstance().onSessionEnd();
                }
            });
        }
        if (initOption.getEnablePush()) {
            // Each optional SDK starts inside a catch of Throwable, so an SDK that fails to load
            // or initialize does not stop the modules after it from starting.
            try {
                AcbAPEvent.initialize((Application) context);
            } catch (Throwable ignore) {
            }
        }

        if (initOption.getEnableLocation()) {
            try {
                new AcbAPTrident(context);
                AcbAPTrident.init((Application) context);
            } catch (Throwable ignore) {

            }
        }

        if (initOption.getEnableLogging()) {
            AppEnvironment.init();
        }

        if (initOption.getEnableAnalytics()) {
            try {
                AcbH5GameManager.initialize(context);
            } catch (Throwable ignore) {
            }
        }

        // Consent is applied once with the current state, then again from the listener on every
        // GDPR change, reading the stored initOption each time.
        ConsentPropagator.applyInitOption(initOption, context);
        // Apply consent whenever GDPR state changes
        GdprManager.getInstance(context).addListener(new GdprStateListener() {
            @Override
            public void onGDPRStateChanged(GdprState oldState, GdprState newState) {
                Logger.debugTagged("HSGDPR", "HSApplication onGDPRStateChanged oldState=" + oldState + " newState=" + newState + " process=" + ProcessUtils.getProcessName(context));
                if (initOption.getEnableConfig()) {
                    AppContextProvider.getInstance().onGdprStateChanged();
                }
                ConsentPropagator.applyInitOption(initOption, context);
            }
        });
        // Announces that module setup is done, before the land-layer config source, strategy and
        // tracker are registered below.
        net.vallara.land.notify.NotificationCenter.publish("HS_APPLICATION_CREATED");

        ConfigManager.getInstance().setSource(new ConfigProvider());
        StrategyManager.getInstance().setStrategy(new UniformLandCallback());
        TrackerManager.getInstance().setTracker(new LocationAdapter());
        // The id arrives asynchronously. Each SDK receives it only when its flag is set, and the
        // push, location and analytics calls are wrapped in catches of Throwable as at startup.
        AdvertisingIdHelper.fetchUniqueIdAsync(context, new AdvertisingIdHelper.IdCallback() {
            @Override
            public void onIdReceived(String id) {
                if (initOption.getEnablePush()) {
                    try {
                        AcbAPEvent.setCustomerUserId(id);
                    } catch (Throwable ignore) {
                    }
                }
                if (initOption.getEnableAdvertising()) {
                    AutopilotBridge.setCustomerUserId(context, id);
                }
                if (initOption.getEnableLocation()) {
                    try {
                        new AcbAPTrident(context);
                        AcbAPTrident.setCustomerUserId(id);
                    } catch (Throwable ignore) {

                    }
                }

                if (initOption.getEnableAnalytics()) {
                    try {
                        AcbH5GameManager.setCustomerUserID(id);
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
    }

    /**
     * Returns null until init has run. ContextProvider and FrameworkDelegate read the context
     * through this method.
     */
    public Context getContext() {
        return context;
    }
}
