package net.vallara.land.utils.AppUtils;

import net.vallara.land.utils.Logger;

/**
 * Runs a task and catches its errors; when debuggable, errors other than
 * NoClassDefFoundError are rethrown.
 */
public class SafeRunner {
    /**
     * NoClassDefFoundError is only logged, while NoSuchMethodError and any other Throwable are
     * rethrown wrapped only when debuggable and swallowed otherwise.
     */
    public static void runSafely(Runnable runnable, String errorMessageNCDFE, String errorMessageNSME) {
        try {
            runnable.run();
        } catch (NoClassDefFoundError e) {
            Logger.warn(errorMessageNCDFE);
        } catch (NoSuchMethodError e) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(errorMessageNSME, e);
            }
        } catch (Throwable tr) {
            if (Logger.checkDebuggable()) {
                throw new RuntimeException(tr);
            }
        }
    }
}
