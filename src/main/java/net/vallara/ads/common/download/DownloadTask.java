package net.vallara.ads.common.download;

import net.vallara.ads.common.task.AcbTask;
import net.vallara.ads.common.util.AdError2;

/**
 * One download, run by a TaskPool; the tag groups the tasks of one owner.
 */
public class DownloadTask extends AcbTask {
    protected final DownloadRequest request;
    private String tag;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Whether the task fetches the same as this one, so the pool needs only one of them.
     */
    public boolean isSameTask(DownloadTask task) {
        // By default only the task itself matches; a subclass widens this so the pool skips
        // duplicate fetches.
        return task == this;
    }

    @Override
    protected void onStart() {
        request.start(new DownloadRequest.Callback() {
            @Override
            public void onFinished() {
                // Turns the request's result into this task's outcome.
                notifySucceeded();
            }

            @Override
            public void onFailed(AdError2 error) {
                notifyFailed(error);
            }
        });
    }

    @Override
    public void cancel() {
        // The task is canceled first, then the request, so the fetch itself stops as well.
        super.cancel();
        request.cancel();
    }

    @Override
    protected void onSucceeded() {
        onDownloadFinished();
    }

    @Override
    protected void onFailed(AdError2 error) {
        onDownloadFailed(error);
    }

    protected void onDownloadFinished() {
    }

    protected void onDownloadFailed(AdError2 error) {
    }
}
