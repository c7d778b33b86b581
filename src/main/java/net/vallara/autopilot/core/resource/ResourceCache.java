/*
 * Keeps a singleton disk cache of remote resources under the app cache directory in
 * Autopilot/Resource/<subDir>. Each file is named by the md5 of its url plus the url's extension.
 * init must run first, because it supplies the Context that getRootDir reads and creates the task
 * dispatcher. downloadAsync, clearDirectory and deleteResources post their work to the main thread
 * handler, so they run one at a time in posting order. Downloads are queued as ResourceTask
 * objects tagged with the sub directory name.
 */
package net.vallara.autopilot.core.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.MainThread;
import net.vallara.autopilot.task.TaskCallback;
import net.vallara.autopilot.task.TaskDispatcher;
import net.vallara.autopilot.utils.AutopilotError;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.Md5Utils;

public class ResourceCache {
    private static final ResourceCache instance;

    static {
        instance = new ResourceCache();
    }

    private String rootDir = null;
    @SuppressLint("StaticFieldLeak")
    private Context context = null;
    private TaskDispatcher taskQueue;

    private ResourceCache() {

    }

    /**
     * Returns "" when the md5 of the url is empty. Otherwise a url ending in /img/a.png in sub
     * directory s gives <root>/s/<md5>.png.
     */
    private String buildFilePath(String url, String subDirName) {
        String fileName = Md5Utils.md5OfString(url);
        String extension = getFileExtension(url);
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        File subDir = new File(this.getRootDir(), subDirName);
        File file = new File(subDir, fileName + extension);
        return file.getAbsolutePath();
    }

    public static ResourceCache getInstance() {
        return instance;
    }

    private void deleteRecursively(File target) {
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        target.delete();
    }

    /**
     * Builds the root once and caches it; synchronized so concurrent first callers agree, and it
     * needs init to have set context.
     */
    private synchronized String getRootDir() {
        if (rootDir == null) {
            File root = new File(context.getCacheDir().getAbsolutePath(), "Autopilot");
            root = new File(root, "Resource");
            rootDir = root.getPath();
        }

        return rootDir;
    }

    private void downloadResources(final List<Resource> resources, final String subDirName, final Runnable onComplete) {
        if (TextUtils.isEmpty(subDirName)) {
            return;
        }

        File subDir = new File(getRootDir(), subDirName);
        // Gives up silently if the sub directory cannot be created, and onComplete is then not
        // run.
        if (!subDir.exists() && !subDir.mkdirs()) {
            return;
        }

        // Holds the tasks queued by this call; each success removes its task, and the success that
        // empties the set runs onComplete.
        final Set<ResourceTask> pending = new HashSet<>();
        for (final Resource resource : resources) {
            // local resources are not downloaded
            if (resource.getSource() == 2) {
                continue;
            }
            final File targetFile = new File(buildFilePath(resource.getUrl(), subDirName));
            // An existing target counts as already downloaded: the download task writes to a
            // temporary name and renames into place only after it finishes, so a present file is a
            // complete one.
            if (targetFile.exists()) {
                continue;
            }

            final ResourceTask task = new ResourceTask(resource, targetFile.getPath());
            task.setListener(new TaskCallback() {
                @Override
                public void onSuccess() {
                    pending.remove(task);
                    if (pending.isEmpty() && onComplete != null) {
                        onComplete.run();
                    }
                    AutopilotLog.debug("Autopilot-Resource", "Download resource(" + resource.getUrl() + ") to file(" + targetFile.getPath() + ") succeed");
                }

                @Override
                public void onFailure(AutopilotError error) {
                    AutopilotLog.debug("Autopilot-Resource", "Download resource(" + resource.getUrl() + ") to file(" + targetFile.getPath() + ") failed : " + error);
                }
            });
            // The sub directory name is the tag clearDirectory uses to cancel pending tasks.
            task.setData(subDirName);
            pending.add(task);
            taskQueue.submit(task);
        }
    }

    public String getResourcePath(Resource resource, String subDir) {
        // Local resources are not cached: the url is returned as a relative path under
        // autopilot/resource/ without any file check.
        if (resource.getSource() == 2) {
            return "autopilot/resource/" + resource.getUrl();
        }

        String path = buildFilePath(resource.getUrl(), subDir);
        if (new File(path).exists()) {
            return path;
        } else {
            return "";
        }
    }

    /**
     * Only the first call takes effect; later calls keep the first context and dispatcher.
     */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context;
        taskQueue = new TaskDispatcher(4);
    }

    public void clearDirectory(final String subDirName) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(subDirName)) {
                    return;
                }

                // Cancels downloads tagged with this folder name before its files are removed.
                taskQueue.cancelByData(subDirName);
                File target = new File(getRootDir(), subDirName);
                deleteRecursively(target);
            }
        });
    }

    public void deleteResources(final Collection<Resource> resources, final String subDirName) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(subDirName)) {
                    return;
                }

                for (Resource resource : resources) {
                    if (resource.getSource() == 2) {
                        continue;
                    }

                    // Local resources have no cached file, so only remote ones are deleted, by
                    // their computed path.
                    new File(buildFilePath(resource.getUrl(), subDirName)).delete();
                }
            }
        });
    }

    public void downloadAsync(final List<Resource> resources, final String subDirName, final Runnable onComplete) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadResources(resources, subDirName, onComplete);
            }
        });
    }

    /**
     * Takes the text from the last dot of the url's last path segment: a/b.tar.gz gives .gz, and a
     * name without a dot gives "".
     */
    public String getFileExtension(String url) {
        String fileName = new File(url).getName();
        int dot = fileName.lastIndexOf('.');
        if (dot == -1) {
            return "";
        } else {
            return fileName.substring(dot);
        }
    }
}
