/*
 * Keeps one process-wide holder that hands out a Context through a provider; setProvider must run
 * before getContext, which throws a RuntimeException until then.
 */
package net.vallara.land.app;

import android.content.Context;

/**
 * To store context should provide by Application component
 */

public class AppContext {
    private ContextProvider provider;

    private static volatile AppContext instance = null;

    private AppContext() {
    }

    public static AppContext getInstance() {
        // Double-checked locking: the volatile field lets other threads see the fully built
        // instance without taking the lock.
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    public void setProvider(ContextProvider provider) {
        this.provider = provider;
    }

    public Context getContext() {
        if (provider == null) {
            throw new RuntimeException("IApplication delegate should be set at first");
        }
        return provider.getContext();
    }
}
