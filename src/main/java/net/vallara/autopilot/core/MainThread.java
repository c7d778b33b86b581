package net.vallara.autopilot.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler of the main thread.
 */
public class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }
}
