package net.vallara.internal.service.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * helper class
 */
public class ServiceUtils {
    /**
     * A no-op connection; nothing in this class refers to it.
     */
    private static ServiceConnection emptyConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * get the handler
     * @param h specified handler
     * @return return the handler, if provide the correct handler,
     *         or return a handler according to calling thread.
     */
    public static Handler getHandler(Handler h) {
        // A null handler falls back to the caller's looper, or the main looper if the thread has
        // none.
        if (h == null) {
            if (Looper.myLooper() != null) {
                // current thread has Looper, reuse it
                h = new Handler(Looper.myLooper());
            } else {
                // current thread has no Looper, create an base on main looper
                h = new Handler(Looper.getMainLooper());
            }
        }
        return h;
    }

    /**
     * return non-null value
     * @param t1 the first value
     * @param t2 the second value
     * @param <T> type of the value
     * @return the first non-null value
     */
    public static <T> T firstNonNull(T t1, T t2) {
        return t1 == null ? t2 : t1;
    }

    /**
     * Cached after the first lookup; the debuggable flag cannot change while the process runs.
     */
    private static Boolean debuggableCache;

    /**
     * check if the app is built with debug mode
     * @param context the context
     * @return true if the app is build with debug mode
     */
    public static boolean isDebuggable(Context context) {
        // Unsynchronized, so two threads may both compute it; they store the same value.
        if (debuggableCache == null) {
            ApplicationInfo info = context.getApplicationInfo();
            debuggableCache = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggableCache;
    }
}
