// Stand-in for Crashlytics (crash reporting service, can't be reached here): caught exceptions are
// written to the log instead of being sent.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void logException(Throwable throwable) {
        Log.w("CrashlyticsCore", "logged exception", throwable);
    }
}
