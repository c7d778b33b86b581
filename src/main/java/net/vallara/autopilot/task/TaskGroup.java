package net.vallara.autopilot.task;

import net.vallara.autopilot.utils.AutopilotError;

/**
 * The work a Task runs. execute starts it; the work ends by calling succeed or dispatchFailure
 * once. After cancel neither is reported.
 */
public abstract class TaskGroup {
    private TaskCallback callback;

    protected abstract void execute();

    void start(TaskCallback callback) {
        // The callback is set before execute, since execute may call succeed at once.
        this.callback = callback;
        execute();
    }

    protected void cancel() {
        callback = null;
    }

    protected void succeed() {
        // The callback is taken and cleared first, so only the first report passes. Later reports,
        // or any after cancel, do nothing.
        TaskCallback done = callback;
        callback = null;
        if (done != null) {
            done.onSuccess();
        }
    }

    protected void dispatchFailure(AutopilotError error) {
        TaskCallback done = callback;
        callback = null;
        if (done != null) {
            done.onFailure(error);
        }
    }
}
