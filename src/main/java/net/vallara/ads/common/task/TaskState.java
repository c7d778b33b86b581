package net.vallara.ads.common.task;

/**
 * IDLE goes to RUNNING or CANCELED; the last three states are final.
 */
public enum TaskState {
    IDLE,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELED
}
