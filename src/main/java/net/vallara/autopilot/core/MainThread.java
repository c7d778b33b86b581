package net.vallara.autopilot.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The main looper's handler, shared by the SDK.
 */
public class MainThread {
    /**
     * Created when the class loads. Work posted here always runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }
}
