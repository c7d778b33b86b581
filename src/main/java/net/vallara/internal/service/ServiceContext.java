/*
 * Keeps the Application passed to init in a static field and hands it out as a Context; getContext
 * throws a RuntimeException until init has been called.
 */
package net.vallara.internal.service;

import android.app.Application;
import android.content.Context;

public final class ServiceContext {
    private static Application application = null;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        if (application == null) {
            throw new RuntimeException("Please call AcbService.initialize() before use any function.");
        }

        return application;
    }
}
