package net.vallara.autopilot.task;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.vallara.autopilot.utils.AutopilotError;

/**
 * Runs submitted tasks, at most maxConcurrent at a time, in the order given. A task that conflicts
 * with one queued or running is dropped. Tasks start on the thread that submits them or that ends
 * the previous one.
 */
public class TaskDispatcher {
    private final int maxConcurrent;
    /**
     * FIFO queue of tasks not yet started.
     */
    private final LinkedList<Task> waiting = new LinkedList<>();
    private final List<Task> running = new ArrayList<>();

    public TaskDispatcher(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public synchronized void submit(Task task) {
        for (Task other : running) {
            // The new task is asked about each other task. The first conflict drops it silently,
            // with no callback.
            if (task.conflictsWith(other)) {
                return;
            }
        }
        for (Task other : waiting) {
            if (task.conflictsWith(other)) {
                return;
            }
        }
        waiting.add(task);
        startNext();
    }

    /**
     * Removes the waiting tasks tagged with data and cancels the running ones; none of them
     * reports.
     */
    public synchronized void cancelByData(String data) {
        Iterator<Task> iterator = waiting.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getData(), data)) {
                iterator.remove();
            }
        }
        // The loop iterates a copy because matches are removed from running inside it.
        for (Task task : new ArrayList<>(running)) {
            if (TextUtils.equals(task.getData(), data)) {
                running.remove(task);
                // The task is removed before cancel, and a cancelled group never reports, so
                // finish never runs for it.
                task.taskGroup.cancel();
            }
        }
        // Freed slots go to the next waiting tasks.
        startNext();
    }

    private synchronized void startNext() {
        // With maxConcurrent at 0 or below, nothing ever starts.
        while (running.size() < maxConcurrent && !waiting.isEmpty()) {
            final Task task = waiting.poll();
            running.add(task);
            // execute runs inside this lock on the calling thread. A group that ends synchronously
            // re-enters finish and startNext, which Java monitors allow. The loop re-checks both
            // sizes on each pass.
            task.taskGroup.start(new TaskCallback() {
                @Override
                public void onSuccess() {
                    // The slot is freed before the listener runs, so a listener may submit again.
                    finish(task);
                    if (task.getListener() != null) {
                        task.getListener().onSuccess();
                    }
                }

                @Override
                public void onFailure(AutopilotError error) {
                    finish(task);
                    if (task.getListener() != null) {
                        task.getListener().onFailure(error);
                    }
                }
            });
        }
    }

    private synchronized void finish(Task task) {
        running.remove(task);
        startNext();
    }
}
