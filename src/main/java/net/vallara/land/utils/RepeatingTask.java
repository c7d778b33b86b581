package net.vallara.land.utils;

import android.os.Handler;

/**
 * Runs a task on a handler after a delay, until canceled.
 */
public class RepeatingTask {
    private Handler handler;
    private Runnable task;

    /**
     * Drops a task still pending from an earlier start.
     */
    public void start(Runnable runnable, int delayMillis, Handler handler) {
        // Removes the pending task from the old handler before it is replaced.
        cancel();
        this.handler = handler;
        this.task = runnable;
        // The task is posted a single time with the given delay.
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel() {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
        // The handler is kept. Clearing the task makes a second cancel do nothing.
        task = null;
    }
}
