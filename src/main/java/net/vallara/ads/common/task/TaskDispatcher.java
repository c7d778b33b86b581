package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks in the order added, at most concurrentCount at a time, once started (or as soon
 * as they are added when autoStart is set).
 */
public class TaskDispatcher {
    private final int concurrentCount;
    private final boolean autoStart;
    private final List<AcbTask> waiting = new ArrayList<>();
    private final List<AcbTask> running = new ArrayList<>();
    private boolean started;

    /**
     * Frees the finished task's slot, then lets the next waiting task start.
     */
    private final AcbTask.FinishListener finishListener = new AcbTask.FinishListener() {
        @Override
        public void onFinished(AcbTask task) {
            running.remove(task);
            onTaskFinished(task);
        }
    };

    public TaskDispatcher(int concurrentCount, boolean autoStart) {
        // A count below 1 is raised to 1, so one task can always run.
        this.concurrentCount = Math.max(1, concurrentCount);
        this.autoStart = autoStart;
    }

    public void addTask(AcbTask task) {
        waiting.add(task);
        if (started || autoStart) {
            start();
        }
    }

    /**
     * The unfinished tasks, running ones first; a copy the caller may change.
     */
    public List<AcbTask> getTasks() {
        List<AcbTask> tasks = new ArrayList<>(running);
        tasks.addAll(waiting);
        return tasks;
    }

    /**
     * Drops the tasks without canceling them; a running task that ends later still calls
     * finishListener, which then removes nothing.
     */
    public void removeAllTasks() {
        waiting.clear();
        running.clear();
    }

    public int getUnfinishedCount() {
        return waiting.size() + running.size();
    }

    /**
     * Fills free slots from the head of the queue. A task that ends inside its own start calls
     * back into this method, so calls can nest, but running never exceeds concurrentCount.
     */
    public void start() {
        started = true;
        while (running.size() < concurrentCount && !waiting.isEmpty()) {
            AcbTask task = waiting.remove(0);
            running.add(task);
            task.start(finishListener);
        }
    }

    /**
     * Cancels one task; the others go on.
     */
    public void cancelTask(AcbTask task) {
        waiting.remove(task);
        running.remove(task);
        task.cancel();
        if (started) {
            start();
        }
    }

    /**
     * Both lists are emptied before the cancels, and a canceled task drops its listener, so no
     * finish callback reaches this dispatcher.
     */
    public void cancel() {
        List<AcbTask> tasks = getTasks();
        removeAllTasks();
        started = false;
        for (AcbTask task : tasks) {
            task.cancel();
        }
    }

    public void onTaskFinished(AcbTask task) {
        if (started) {
            start();
        }
    }
}
