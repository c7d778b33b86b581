package net.vallara.ads.common.task;

/**
 * A task that runs another one and ends as it ends.
 */
public class TaskWrapper extends AcbTask {
    private final AcbTask task;

    public TaskWrapper(AcbTask task) {
        this.task = task;
    }

    @Override
    protected void onStart() {
        // A canceled inner task reports nothing, so only success or failure arrives here; a
        // failure passes its error on.
        task.start(new FinishListener() {
            @Override
            public void onFinished(AcbTask finished) {
                if (finished.getState() == TaskState.SUCCEEDED) {
                    notifySucceeded();
                } else {
                    notifyFailed(finished.getError());
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Cancels both, so neither the wrapper nor the inner task reports its end.
        super.cancel();
        task.cancel();
    }

    public AcbTask getTask() {
        return task;
    }
}
