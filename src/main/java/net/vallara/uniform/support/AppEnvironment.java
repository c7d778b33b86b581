package net.vallara.uniform.support;

import net.vallara.land.utils.Logger;

/**
 * Sets the app's logging for the build it runs in: on in debuggable builds, off otherwise.
 */
public class AppEnvironment {

    public static void init() {
        // Logging is on exactly when checkDebuggable returns true.
        Logger.setEnabled(Logger.checkDebuggable());
    }
}
