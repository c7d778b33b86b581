/*
 * Downloads a zipped UI bundle over HTTP and unpacks it into a directory at localPath, reporting
 * the outcome to a DownloadListener. start() writes the archive to localPath + ".tmp.zip". When
 * the connection finishes, unzip extracts it into localPath + ".tmp", which is then renamed to
 * localPath, so the final directory appears only after extraction succeeded. Failures carry a
 * code: 4 when localPath already exists, 3 when the archive file can't be prepared, 2 when
 * extraction or rename fails, and 1 when the download is unsuccessful; connection errors pass the
 * connection's own error through. release() cancels the connection and drops the listener.
 */
package net.vallara.ads.expressad.remoteui;

import android.os.Handler;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.io.FileUtils;
import net.vallara.ads.common.http.HttpConnection;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.AcbLog;

public class RemoteZipDownloader {

    private DownloadListener listener;
    private String uiName;
    private String localPath;
    private String logTag = "RemoteUI";

    /**
     * Set by start() and never cleared, so a non-null value also marks this instance as already
     * started.
     */
    private HttpConnection downloader;

    public RemoteZipDownloader(String uiName, String localPath) {
        this.uiName = uiName;
        this.localPath = localPath;
    }

    /**
     * Cancels the connection if start() made one and clears the listener, so callbacks that read
     * the listener field afterwards report to nobody.
     */
    void release() {
        if (downloader != null) {
            downloader.cancel();
        }
        this.listener = null;
    }

    /**
     * Used for failures found synchronously inside start(): new Handler() binds to the calling
     * thread's Looper, so the listener hears of the failure after start() has returned rather than
     * during it. The listener passed in is the one captured at call time.
     */
    private void postFailure(final int code, final DownloadListener listener) {
        if (listener == null) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dispatchFailure(code, listener);
            }
        });
    }

    private void dispatchSuccess(final String localPath, final DownloadListener listener) {
        if (listener != null) {
            listener.onSuccess(this, localPath);
        }
    }

    /**
     * Recreates localDir empty, then writes each zip entry beneath it, returning false on the
     * first problem and leaving whatever was already extracted for the caller to delete. Because
     * directory entries are made with mkdir, each entry's parent must already exist from an
     * earlier entry; a file whose parent is missing fails with an IOException.
     */
    private boolean unzip(File zipFile, File localDir) {
        FileUtils.deleteFile(localDir);
        // mkdir rather than mkdirs, so the parent of localDir must already exist.
        if (!localDir.mkdir()) {
            AcbLog.debug("", String.format("mkdir %s for unzip fail", localDir.getPath()));
            return false;
        }

        // 读入流
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (final FileNotFoundException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable throwable) {
            }
            if (AcbLog.isDebugging()) {
                AcbLog.error(e.toString());
            }
            return false;
        }
        ZipEntry zipEntry;
        String entryName = "";

        // One buffer is reused for every entry; read on a ZipInputStream returns -1 at the end of
        // the current entry, not of the whole archive.
        byte[] buffer = new byte[8192];

        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                entryName = zipEntry.getName();

                File fileToCreate = new File(localDir, entryName);

                // entries that resolve outside localDir are rejected
                if (zipEntry.isDirectory()) {
                    // Appending the separator keeps a sibling such as ui.tmp2 from passing as
                    // inside ui.tmp, and an entry named ../x resolves beside localDir and fails
                    // the check.
                    if (!fileToCreate.getCanonicalPath().startsWith(localDir.getCanonicalPath() + File.separator)) {
                        return false;
                    }
                    // mkdir also returns false when the directory already exists, so a repeated
                    // directory entry aborts extraction.
                    if (!fileToCreate.mkdir()) {
                        AcbLog.debug(logTag, String.format("mkdir %s for unzipped dir fail", fileToCreate.getPath()));
                        return false;
                    }
                } else {
                    if (!fileToCreate.getCanonicalPath().startsWith(localDir.getCanonicalPath() + File.separator)) {
                        return false;
                    }
                    FileOutputStream out = new FileOutputStream(fileToCreate);

                    try {
                        int numBytesRead = 0;
                        while ((numBytesRead = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, numBytesRead);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable throwable) {
            }
            return false;
        } finally {
            try {
                // inZip is non-null here because a failed open returns before this try block.
                inZip.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable throwable) {
                }
            }
        }
        return true;
    }

    private void dispatchFailure(int errorCode, DownloadListener listener) {
        if (listener != null) {
            listener.onFailure(this, new AdError2(errorCode, "RemoteZipDownloader"));
        }
    }

    /**
     * Runs at most once per instance: later calls return at once, even after an early failure,
     * since downloader is assigned before the archive checks.
     */
    public void start() {
        if (downloader != null) {
            return;
        }

        AcbLog.debug(logTag, String.format("start download RemoteUI(%s) to localPath(%s)", uiName, localPath));

        final File localFile = new File(localPath);
        // An existing destination is reported as failure code 4 rather than overwritten.
        if (localFile.exists()) {
            AcbLog.debug(logTag, "Download path is already exists");
            postFailure(4, listener);
            return;
        }

        final File tmpFile = new File(localPath + ".tmp");
        downloader = new HttpConnection(uiName);

        final File zipFile = new File(localPath + ".tmp.zip");
        // A leftover archive from an earlier attempt is removed first, because createNewFile
        // returns false when the file already exists.
        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                AcbLog.debug(logTag, String.format("Remove exiting downloadZipFile(%s) fail", zipFile.getPath()));
                postFailure(3, listener);
                return;
            }
        }

        boolean fileCreateOk = false;
        try {
            fileCreateOk = zipFile.createNewFile();
        } catch (IOException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable throwable) {
            }
            if (AcbLog.isDebugging()) {
                AcbLog.debug(logTag, e.toString());
            }
        }
        if (!fileCreateOk) {
            AcbLog.debug(logTag, String.format("Create downloadZipFile(%s) fail", zipFile.getPath()));
            postFailure(3, listener);
            return;
        }

        downloader.setDownloadFile(zipFile);
        downloader.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection downloader) {
                if (downloader.isSuccessful()) {
                    // The rename runs only if unzip succeeded. For localPath ui, data lands in
                    // ui.tmp.zip, extracts to ui.tmp, and ui.tmp becomes ui; if either step fails,
                    // ui.tmp is deleted and code 2 is reported.
                    if (unzip(zipFile, tmpFile) && tmpFile.renameTo(localFile)) {
                        dispatchSuccess(localPath, listener);
                    } else {
                        FileUtils.deleteFile(tmpFile);
                        dispatchFailure(2, listener);
                    }
                } else {
                    AcbLog.debug(logTag, String.format("Download remoteUI(%s) fail", uiName));
                    dispatchFailure(1, listener);
                }
                // The archive is deleted after every finished download, whether it succeeded or
                // not.
                zipFile.delete();
            }

            @Override
            public void onFailed(HttpConnection downloader, AdError2 error) {
                if (AcbLog.isDebugging()) {
                    AcbLog.debug(logTag, String.format("Download remoteUI(%s) fail : %s", uiName, error.toString()));
                }

                if (listener != null) {
                    // The connection's own error is forwarded here instead of one of this class's
                    // numeric codes.
                    listener.onFailure(RemoteZipDownloader.this, error);
                }
                zipFile.delete();
            }
        });
        downloader.start();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onSuccess(RemoteZipDownloader remoteZipDownloader, String localPath);

        void onFailure(RemoteZipDownloader remoteZipDownloader, AdError2 error);
    }
}
