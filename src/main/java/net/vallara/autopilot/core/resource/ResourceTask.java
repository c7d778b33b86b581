/*
 * Wraps a ResourceDownloadTask in a queue Task. Two such tasks conflict when both their target
 * paths and their urls are equal, so the same url queued for the same file counts as a conflict.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import net.vallara.autopilot.task.Task;

class ResourceTask extends Task {
    ResourceTask(Resource resource, String targetPath) {
        super(new ResourceDownloadTask(resource, targetPath));
    }

    @Override
    public boolean conflictsWith(Task other) {
        if (other instanceof ResourceTask) {
            ResourceTask otherTask = (ResourceTask) other;
            return (TextUtils.equals(this.getTargetPath(), otherTask.getTargetPath()))
                    && (TextUtils.equals(this.getResource().getUrl(), otherTask.getResource().getUrl()));
        }

        return false;
    }

    private String getTargetPath() {
        // taskGroup is the ResourceDownloadTask passed to the Task constructor, so this cast
        // holds.
        return ((ResourceDownloadTask) taskGroup).getTargetPath();
    }

    private Resource getResource() {
        return ((ResourceDownloadTask) taskGroup).getResource();
    }
}
