/*
 * A download task for one theme, whose request pairs a remote URL with a local target path. After
 * the base class's own handling, it reports completion with that local path, or the failure, to
 * one optional listener. Two tasks count as the same when both their URL and their local path
 * match.
 */
package net.vallara.ads.expressad.remoteui;

import android.text.TextUtils;

import net.vallara.ads.common.download.DownloadTask;
import net.vallara.ads.common.util.AdError2;

public class ThemeDownloadTask extends DownloadTask {

    /**
     * Only one listener; setListener replaces it, and null drops the callbacks.
     */
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownloadFinished(ThemeDownloadTask task, String localPath);

        void onDownloadFailed(ThemeDownloadTask task, AdError2 error);
    }

    public ThemeDownloadTask(String remoteThemeUrl, String themeDownloadDir){
        super(new ThemeDownloadRequest(remoteThemeUrl, themeDownloadDir));
    }


    @Override
    protected void onDownloadFailed(AdError2 error) {
        super.onDownloadFailed(error);
        if (listener != null) {
            listener.onDownloadFailed(this, error);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSameTask(DownloadTask task) {
        // Both casts assume the other task is also a ThemeDownloadTask. TextUtils.equals treats
        // two nulls as equal.
        ThemeDownloadRequest thisRequest = (ThemeDownloadRequest) this.request;
        ThemeDownloadRequest otherRequest = (ThemeDownloadRequest) ((ThemeDownloadTask) task).request;
        return TextUtils.equals(thisRequest.getLocalPath(), otherRequest.getLocalPath()) &&
                TextUtils.equals(thisRequest.getUrl(),otherRequest.getUrl());
    }

    @Override
    protected void onDownloadFinished() {
        super.onDownloadFinished();
        if (listener != null) {
            listener.onDownloadFinished(this, ((ThemeDownloadRequest) this.request).getLocalPath());
        }
    }

    public String getThemeUrl() {
        return ((ThemeDownloadRequest) this.request).getUrl();
    }

}
