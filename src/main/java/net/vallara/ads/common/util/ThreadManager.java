package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Handlers of the ads library: the main thread for views and SDK calls, a worker thread for the
 * rest.
 */
public class ThreadManager {
    private static ThreadManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler workHandler;

    /**
     * Created on first call under the class lock, so all callers share one instance.
     */
    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * The worker thread starts on first use; all work posted here shares that one thread.
     */
    public synchronized Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("AcbAdsWorker");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }
}
