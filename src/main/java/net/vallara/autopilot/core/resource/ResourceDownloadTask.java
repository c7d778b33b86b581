/*
 * Downloads one remote resource over HTTP into a temporary file beside the target and renames it
 * to the target path. When a checksum is given, the file is first checked against its md5. The
 * outcome goes out through succeed or dispatchFailure from the TaskGroup base. cancel stops the
 * in-flight request before the base cancel runs.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import java.io.File;

import net.vallara.autopilot.http.HttpRequest;
import net.vallara.autopilot.task.TaskGroup;
import net.vallara.autopilot.utils.AutopilotError;
import net.vallara.autopilot.utils.Md5Utils;

public class ResourceDownloadTask extends TaskGroup {
    private Resource resource;
    private String targetPath;
    private HttpRequest downloader;

    ResourceDownloadTask(Resource resource, String targetPath) {
        this.resource = resource;
        this.targetPath = targetPath;
    }

    Resource getResource() {
        return resource;
    }

    String getTargetPath() {
        return targetPath;
    }

    @Override
    protected void execute() {
        // An empty url fails at once with error code -1, and no request is made.
        if (TextUtils.isEmpty(resource.getUrl())) {
            dispatchFailure(new AutopilotError(-1, "Resource's url is empty"));
            return;
        }

        downloader = new HttpRequest(resource.getUrl());
        // download to a temporary file first, then move it to the target path
        final File downloadFile = new File(targetPath + ".resource_download_tmp");
        downloader.setDownloadFile(downloadFile);
        downloader.setResponseListener(new HttpRequest.ResultListener() {
            @Override
            public void onFinish(HttpRequest request) {
                AutopilotError error = null;

                // With an empty checksum the md5 is not computed and the file is accepted as is;
                // otherwise any mismatch fails the task.
                if (!TextUtils.isEmpty(resource.getChecksum()) && !TextUtils.equals(resource.getChecksum(), Md5Utils.md5OfFile(downloadFile.getAbsolutePath()))) {
                    error = new AutopilotError(-1, "The download file's md5 != checksum(" + resource.getChecksum() + ")");
                } else {
                    if (downloadFile.renameTo(new File(targetPath))) {
                        ResourceDownloadTask.this.succeed();
                        return;
                    } else {
                        error = new AutopilotError(-1, "Rename from (" + downloadFile.getAbsolutePath() + ") to (" + targetPath + ") failed");
                    }
                }

                // After a checksum or rename failure the temporary file is removed, so a later
                // attempt starts fresh.
                downloadFile.delete();
                ResourceDownloadTask.this.dispatchFailure(error);
            }

            @Override
            public void onFailed(HttpRequest request, AutopilotError error) {
                // Removes a partly written temporary file, as the other failure paths do.
                downloadFile.delete();
                ResourceDownloadTask.this.dispatchFailure(error);
            }
        });
        downloader.executeAsync();
    }

    @Override
    protected void cancel() {
        // downloader is still null if cancel comes before execute or after an empty-url failure.
        if (downloader != null) {
            downloader.cancel();
        }

        super.cancel();
    }

}
