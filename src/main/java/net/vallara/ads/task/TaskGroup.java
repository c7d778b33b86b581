/*
 * TaskDispatcher that runs its tasks at a fixed concurrency and calls one Callback when all of
 * them have finished or when a time limit expires.
 */
package net.vallara.ads.task;

public class TaskGroup extends net.vallara.ads.common.task.TaskDispatcher {
    public interface Callback {
        public void onFinished();
    }

    private net.vallara.ads.common.timer.CountdownTimer timer;
    private Callback callback;

    public TaskGroup(int concurrentCount) {
        super(concurrentCount, false);
    }

    /**
     * Stops the timer and fires the callback; every path that finishes the group goes through here.
     */
    private void finish() {
        if (timer != null) {
            timer.cancel();
        }
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * delay is a time limit. Above 0, the group is cancelled and finished when the timer fires; at
     * 0 it is cancelled and finished at once; below 0 it waits for every task. An empty group
     * finishes at once without starting.
     */
    public void scheduleDispatch(long delay, Callback cb) {
        callback = cb;
        if (timer != null) {
            timer.cancel();
        }
        if (getUnfinishedCount() == 0) {
            finish();
            return;
        }
        // run dispatch task delayed.
        if (delay > 0) {
            timer = new net.vallara.ads.common.timer.CountdownTimer();
            timer.start(new Runnable() {
                @Override
                public void run() {
                    cancel();
                    finish();
                }
            }, delay);
        } else if (delay == 0) {
            cancel();
            finish();
        }
        start();
    }

    public void dispatch(Callback cb) {
        scheduleDispatch(-1, cb);
    }

    @Override
    public void onTaskFinished(net.vallara.ads.common.task.AcbTask task) {
        super.onTaskFinished(task);
        // When the last unfinished task completes, the callback fires; in AdStrategy that moves on
        // to the next group.
        if (getUnfinishedCount() == 0) {
            finish();
        }
    }

}
