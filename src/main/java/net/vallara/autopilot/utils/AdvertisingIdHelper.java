/*
 * Returns an advertising ID at once from a static cache and refreshes it in the background. The
 * first call fills the cache from LocalStore, then starts a thread that asks Google Play services
 * for the ID; a non-empty answer overwrites the cache and is saved back to LocalStore.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.vallara.autopilot.core.LocalStore;

public class AdvertisingIdHelper {
    private static volatile String advertisingId;

    public static synchronized String getAdvertisingId(final Context context) {
        // Only a null cache triggers a load and a fetch thread. The value returned is what
        // LocalStore held, so it can be null or old until the thread finishes.
        if (advertisingId == null) {
            advertisingId = LocalStore.loadAdvertisingId(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String id = fetchAdvertisingId(context);
                    if (!TextUtils.isEmpty(id)) {
                        advertisingId = id;
                        LocalStore.saveAdvertisingId(context, advertisingId);
                    }
                }
            }).start();
        }

        return advertisingId;
    }

    private static String fetchAdvertisingId(Context context) {
        String id = "";
        // The Play services lookup blocks, so on the main thread this reports and returns "". A
        // failure or an empty ID also gives "".
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ErrorNotifier.report(context, "err : getGoogleAdId in the mainThread");
            return id;
        } else {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                if (info != null) {
                    id = info.getId();
                }

                if (TextUtils.isEmpty(id)) {
                    return "";
                }
            } catch (Throwable e) {
                return "";
            }

            return id;
        }
    }
}
