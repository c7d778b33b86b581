/*
 * Answers consent queries through static wrappers over GdprFacade, and uses a lazily created
 * singleton to hold off crash reporting and Firebase analytics setup until consent is accepted.
 * init either runs onGdprAccepted at once or registers a listener that runs it when the state
 * changes to accepted.
 */
package solitaire;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import net.vallara.AcbUserConfig;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.gdpr.GdprFacade;

public class GDPRManager {
    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile GDPRManager _instance;

    public static GDPRManager getInstance() {
        if (_instance == null) {
            synchronized (GDPRManager.class) {
                if (_instance == null) {
                    _instance = new GDPRManager();
                }
            }
        }
        return _instance;
    }

    public static void gdprSwitch(boolean state) {
        GdprFacade.setGranted(state);
    }

    public static boolean isGDPRGranted(){
        return GdprFacade.getConsentState() == GdprState.ACCEPTED;
    }

    public static boolean isGDPRUser(){
        return GdprFacade.isGdprUser();
    }

    /**
     * Each call made while consent is not yet accepted registers another listener, so this should
     * be called once.
     */
    public void init() {
        if (GdprFacade.getConsentState() == GdprState.ACCEPTED) {
            onGdprAccepted();
        } else {
            GdprFacade.addListener(new GdprStateListener() {
                @Override
                public void onGDPRStateChanged(GdprState oldState, GdprState newState) {
                    if (newState == GdprState.ACCEPTED) {
                        onGdprAccepted();
                    }
                }
            });
        }
    }

    /**
     * Starts Crashlytics, then Firebase analytics through NativeAPI, then records the consent
     * status and routes the user config's Firebase events to FirebaseAnalytics using the
     * application context.
     */
    public void onGdprAccepted() {
        Fabric.with(HSApplication.getContext(), new Crashlytics());
        NativeAPI.sharedInstance().initFireBaseAnalytics();
        AcbUserConfig.getInstance().setGdprStatus(GdprFacade.isGdprUser() ? 4 : 5, 1);
        AcbUserConfig.getInstance().setFirebaseLogger(new AcbUserConfig.FirebaseLogger() {
            @Override
            public void logFirebaseEvent(String name, Bundle bundle) {
                FirebaseAnalytics.getInstance(HSApplication.getContext()).logEvent(name, bundle);
            }
        });
    }

}
