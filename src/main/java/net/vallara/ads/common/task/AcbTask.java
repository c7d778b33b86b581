package net.vallara.ads.common.task;

import net.vallara.ads.common.util.AdError2;

/**
 * A unit of work that ends once: succeeded, failed or canceled. A canceled task reports nothing.
 */
public abstract class AcbTask {
    interface FinishListener {
        void onFinished(AcbTask task);
    }

    private TaskState state = TaskState.IDLE;
    private FinishListener finishListener;
    private AdError2 error;

    /**
     * Only an idle task starts; a second start, or a start after cancel, does nothing.
     */
    void start(FinishListener listener) {
        if (state != TaskState.IDLE) {
            return;
        }
        finishListener = listener;
        state = TaskState.RUNNING;
        onStart();
    }

    protected abstract void onStart();

    /**
     * A task that has already ended still reports its end.
     */
    public void cancel() {
        if (state == TaskState.IDLE || state == TaskState.RUNNING) {
            state = TaskState.CANCELED;
            finishListener = null;
        }
    }

    public TaskState getState() {
        return state;
    }

    public AdError2 getError() {
        return error;
    }

    /**
     * Only a running task can end, so success or failure is reported at most once and never after
     * cancel.
     */
    protected void notifySucceeded() {
        if (state == TaskState.RUNNING) {
            state = TaskState.SUCCEEDED;
            onSucceeded();
            finish();
        }
    }

    protected void notifyFailed(AdError2 adError) {
        if (state == TaskState.RUNNING) {
            state = TaskState.FAILED;
            error = adError;
            onFailed(adError);
            finish();
        }
    }

    protected void onSucceeded() {
    }

    protected void onFailed(AdError2 error) {
    }

    /**
     * The listener is cleared before it is called, so it hears this task at most once.
     */
    private void finish() {
        FinishListener listener = finishListener;
        finishListener = null;
        if (listener != null) {
            listener.onFinished(this);
        }
    }
}
