/*
 * Supplies the Context that AppContext returns to its callers.
 */
package net.vallara.land.app;

import android.content.Context;

/**
 * provide context
 */

public interface ContextProvider {
    Context getContext();
}
