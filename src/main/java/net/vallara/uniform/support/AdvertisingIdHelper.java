/*
 * Resolves one unique id per install and keeps it in a static cache. It prefers an id already
 * saved in the shared "framework_application" store, then the Google Play services advertising id,
 * then the installation id from AppBasicInfo. getUniqueId does the blocking work.
 * fetchUniqueIdAsync runs getUniqueId on a new thread and posts the result back to the calling
 * thread.
 */
package net.vallara.uniform.support;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.land.utils.Logger;

public class AdvertisingIdHelper {

    /**
     * Null or empty means the id is not yet resolved; any non-empty value makes both public
     * methods return it at once.
     */
    private static String cachedUniqueId = null;

    public static interface IdCallback {
        public void onIdReceived(String id);
    }

    public static String getUniqueId(Context context) {
        if (!TextUtils.isEmpty(cachedUniqueId)) {
            return cachedUniqueId;
        }
        KeyValueStore frameworkSharedStore = HyperDataStore.getStore("framework_application");
        cachedUniqueId = frameworkSharedStore.getString("hs.app.application.uniqueId", "");
        if (TextUtils.isEmpty(cachedUniqueId)) {
            // getAdvertisingIdInfo throws when run on the main thread; fetchAdvertisingId swallows
            // that and returns "", so the installation id is used instead.
            String id = fetchAdvertisingId(context);
            if (TextUtils.isEmpty(id)) {
                id = AppBasicInfo.getInstallationId();
            }
            // Reads the store again just before writing, so an id saved by another caller while
            // the lookup ran wins and is not overwritten.
            String sharedId = frameworkSharedStore.getString("hs.app.application.uniqueId", "");
            if (TextUtils.isEmpty(sharedId)) {
                cachedUniqueId = id;
                frameworkSharedStore.putString("hs.app.application.uniqueId", cachedUniqueId);
            } else {
                cachedUniqueId = sharedId;
            }
        }
        return cachedUniqueId;
    }

    public static void fetchUniqueIdAsync(final Context context, final IdCallback callback) {
        if (!TextUtils.isEmpty(cachedUniqueId)) {
            if (callback != null) {
                callback.onIdReceived(cachedUniqueId);
            }
            return;
        }
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a thread that has one; the callback then runs on that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final String id = AdvertisingIdHelper.getUniqueId(context);
                if (callback != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onIdReceived(id);
                        }
                    });
                }
            }
        }).start();
    }

    public static String fetchAdvertisingId(Context context) {
        String advertisingId = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null) {
                advertisingId = info.getId();
            }
        } catch (Throwable e) {
            Logger.debug(e.toString());
        }
        // A null id, a null Info or any thrown error all give "", which getUniqueId treats as
        // missing.
        return advertisingId == null ? "" : advertisingId;
    }
}
