/*
 * Static helpers that tell whether the device has a usable network and whether a list holds a
 * given ad. isNetworkAvailable asks getActiveNetwork for the active network info and hands it to
 * isConnected, so a failed lookup counts as offline.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.util.AcbContext;

public class NetworkUtils {

    public static boolean isNetworkAvailable(){
        return isConnected(getActiveNetwork());
    }

    public static boolean isConnected(NetworkInfo networkInfo) {
        // A null info, as returned after a failed lookup or with no active network, counts as not
        // connected, while a network that is still connecting counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean containsAd(List<AcbAd> ads, AcbAd ad){
        if (ads == null || ad == null){
            return false;
        }
        for (AcbAd one : ads){
            if (one.equals(ad)){
                return true;
            }
        }
        return false;
    }

    public static NetworkInfo getActiveNetwork(){
        NetworkInfo activeNetwork = null;
        // Any Throwable from the lookup is sent to Crashlytics and swallowed, so callers get null
        // instead of an exception; an error while logging is ignored as well.
        try {
            ConnectivityManager manager = (ConnectivityManager) AcbContext.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = manager.getActiveNetworkInfo();
        } catch (Throwable e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }

        return activeNetwork;
    }
}
