package net.vallara.ads.common.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.task.AcbTask;
import net.vallara.ads.common.task.TaskDispatcher;

/**
 * Runs downloads, a few at a time, in the order added; a download already waiting or running is
 * not added twice.
 */
public class TaskPool {
    private final List<DownloadTask> tasks = new ArrayList<>();
    private final TaskDispatcher dispatcher;

    public TaskPool(int maxConcurrent) {
        dispatcher = new TaskDispatcher(maxConcurrent, true) {
            @Override
            public void onTaskFinished(AcbTask task) {
                // A finished task leaves the list, so the same fetch can be added again later.
                tasks.remove(task);
                super.onTaskFinished(task);
            }
        };
    }

    public void addTask(DownloadTask task) {
        // Checks waiting and running tasks alike, asking each queued task whether it matches.
        for (DownloadTask queued : tasks) {
            if (queued.isSameTask(task)) {
                return;
            }
        }
        tasks.add(task);
        dispatcher.addTask(task);
    }

    /**
     * The unfinished tasks with this tag.
     */
    public List<DownloadTask> getTasks(String tag) {
        List<DownloadTask> tagged = new ArrayList<>();
        for (DownloadTask task : tasks) {
            if (TextUtils.equals(task.getTag(), tag)) {
                tagged.add(task);
            }
        }
        return tagged;
    }

    public void cancelTasks(String tag) {
        // getTasks returns a new list, so removing from tasks inside this loop is allowed.
        for (DownloadTask task : getTasks(tag)) {
            tasks.remove(task);
            dispatcher.cancelTask(task);
        }
    }
}
