/*
 * Lazily created, in-process consent provider whose state comes from a boolean flag rather than
 * from any stored data.
 */
package net.vallara.land.gdpr;

import android.content.Context;

public class LocalGdprProvider extends BaseGdprProvider {
    private static final String TAG = "LocalGdprProvider";

    private static LocalGdprProvider instance;

    private static GdprState state = GdprState.UNKNOWN;

    private LocalGdprProvider(Context context) {

    }

    private boolean accepted = false;

    public static LocalGdprProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocalGdprProvider(context);
        }
        return instance;
    }



    @Override
    public GdprState getState() {
        // Recomputed on each call: accepted true gives ACCEPTED and false gives DECLINED, so
        // UNKNOWN lasts only until the first call.
        state = accepted ? GdprState.ACCEPTED : GdprState.DECLINED;
        return state;
    }


}
