package net.vallara.autopilot.task;

import net.vallara.autopilot.utils.AutopilotError;

/**
 * Told once how a task ended.
 */
public interface TaskCallback {
    /**
     * Called at most once per run, and never after a cancel.
     */
    void onSuccess();

    void onFailure(AutopilotError error);
}
