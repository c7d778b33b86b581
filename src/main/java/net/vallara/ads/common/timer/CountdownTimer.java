package net.vallara.ads.common.timer;

import android.os.Handler;

import net.vallara.ads.common.util.ThreadManager;

/**
 * Runs one action once after a delay, on the main thread unless a handler is given, until
 * cancelled.
 */
public class CountdownTimer {
    private Handler handler;
    private Runnable action;

    public void start(Runnable runnable) {
        start(runnable, ThreadManager.getInstance().getMainHandler(), 0);
    }

    public void start(Runnable runnable, long delayMillis) {
        start(runnable, ThreadManager.getInstance().getMainHandler(), delayMillis);
    }

    public void start(final Runnable runnable, Handler handler, long delayMillis) {
        // Starting again cancels any pending action, so only the latest one runs.
        cancel();
        this.handler = handler;
        action = new Runnable() {
            @Override
            public void run() {
                // Cleared before the action runs, so an action that restarts the timer keeps its
                // new pending action.
                action = null;
                runnable.run();
            }
        };
        // A negative delay runs as soon as the handler can.
        handler.postDelayed(action, Math.max(0, delayMillis));
    }

    public void cancel() {
        if (handler != null && action != null) {
            handler.removeCallbacks(action);
        }
        action = null;
    }
}
