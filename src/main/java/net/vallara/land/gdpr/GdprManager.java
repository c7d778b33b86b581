/*
 * Process-wide entry point for consent state: a lazily created singleton asks its current provider
 * for the state on every getState call and relays provider change events to a static list of
 * listeners. Listeners added with addListener hear changes only from a provider installed through
 * setProvider, because that call is what gives the provider the relaying listener.
 */
package net.vallara.land.gdpr;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GdprManager {

    private static volatile GdprManager instance;

    private GdprProvider provider;

    /**
     * Static, so registrations are shared by all callers and stay in place when the provider is
     * replaced.
     */
    private static final List<GdprStateListener> listeners = new ArrayList<>();

    private GdprManager() {
        provider = LocalGdprProvider.getInstance(appContext);
    }

    private static Context appContext;

    public static GdprManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GdprManager.class) {
                if (instance == null) {
                    instance = new GdprManager();
                }
            }
        }

        appContext = context.getApplicationContext();

        return instance;
    }

    public GdprState getState() {
        return provider.getState();
    }

    public void addListener(GdprStateListener listener) {
        listeners.add(listener);
    }

    public void setProvider(GdprProvider provider) {
        this.provider = provider;
        provider.setListener(new GdprStateListener() {
            @Override
            public void onGDPRStateChanged(GdprState oldState, GdprState newState) {
                // Iterates a copy, so a listener can add listeners during the callback without a
                // ConcurrentModificationException.
                Iterator<GdprStateListener> iterator = new ArrayList<>(listeners).iterator();
                while (iterator.hasNext()) {
                    GdprStateListener listener = iterator.next();
                    listener.onGDPRStateChanged(oldState, newState);
                }
            }
        });
    }
}
