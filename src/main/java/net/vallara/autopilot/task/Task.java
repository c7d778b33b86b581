package net.vallara.autopilot.task;

/**
 * A queue item of TaskDispatcher wrapping its work, a TaskGroup. The data tag lets the dispatcher
 * cancel a set of tasks at once.
 */
public class Task {
    protected TaskGroup taskGroup;
    private TaskCallback listener;
    private String data;

    public Task(TaskGroup taskGroup) {
        this.taskGroup = taskGroup;
    }

    /**
     * True when other does the same work, so the dispatcher drops it as a duplicate.
     */
    public boolean conflictsWith(Task other) {
        // Never conflicts by default. Subclasses override this to have duplicates dropped.
        return false;
    }

    /**
     * The listener may stay null, and the dispatcher then reports to no one.
     */
    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    /**
     * The tag is matched by TaskDispatcher.cancelByData. Null is a tag too, matched by
     * cancelByData(null).
     */
    public void setData(String data) {
        this.data = data;
    }

    String getData() {
        return data;
    }

    TaskCallback getListener() {
        return listener;
    }
}
