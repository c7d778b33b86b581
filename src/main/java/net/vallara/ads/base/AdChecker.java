package net.vallara.ads.base;

import android.content.Context;

import java.util.Map;

import net.vallara.ads.loader.NetworkUtils;

/**
 * Whether a unit may request now: a request needs a network connection.
 */
public class AdChecker {
    /**
     * Context and requirements are not consulted. Only network availability decides.
     */
    public static boolean canLoad(Context context, Map<String, ?> requirements) {
        return NetworkUtils.isNetworkAvailable();
    }
}
