package net.vallara.ads.common.util;

import android.app.Application;
import android.content.Context;

/**
 * The application the ads library runs in; set once when the library starts.
 */
public class AcbContext {
    private static Application application;

    /**
     * Only the first non-null context counts; later calls keep that application.
     */
    public static void init(Context context) {
        if (application == null && context != null) {
            application = (Application) context.getApplicationContext();
        }
    }

    public static Application getApplication() {
        return application;
    }
}
