package com.tormerio.commons.config;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.app.utils.AppInfo;
import com.tormerio.commons.utils.ErrorInfo;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.PlistParser;

import net.vallara.land.d.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Downloads the remote config and keeps it in the cache file the config store reads.
 */
class RemoteConfigFetcher {

    interface OnFetchFinishedListener {
        void onFinish(boolean isDataChanged, boolean isSuccess);
    }

    /**
     * Six hours between downloads.
     */
    private static final long REFRESH_INTERVAL = 6 * 3600 * 1000L;

    private final File cacheFile;
    private final String url;
    private final OnFetchFinishedListener listener;
    private HttpConnection connection;

    /**
     * The config is downloaded from remotePlistUrl; without one, from plistServerUrl.
     */
    RemoteConfigFetcher(Context context, String plistServerUrl, String remotePlistUrl, boolean deleteCachedFile, OnFetchFinishedListener listener) {
        this.cacheFile = ConfigStore.getCacheFile(context);
        this.url = TextUtils.isEmpty(remotePlistUrl) ? plistServerUrl : remotePlistUrl;
        this.listener = listener;
        if (deleteCachedFile) {
            clearConfig();
        }
    }

    /**
     * When the cache file was last written; 0 when there is none.
     */
    long getLastRefreshTime() {
        return cacheFile.lastModified();
    }

    long getRefreshInterval() {
        return REFRESH_INTERVAL;
    }

    void clearConfig() {
        cacheFile.delete();
    }

    /**
     * False when a download is already running, so no new one starts.
     */
    boolean startRefresh(boolean clearCache) {
        // Non-null while a download runs. Every path of the listener must end in finish, or no
        // later refresh can start.
        if (connection != null) {
            return false;
        }
        if (clearCache) {
            // The cache is deleted before the download starts, so it stays gone if the download
            // fails.
            clearConfig();
        }
        connection = new HttpConnection(url);
        connection.setConnectionListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onConnectionFailed(HttpConnection c, ErrorInfo error) {
                InsightLog.warn(RemoteConfigTimer.getTag(), "remote config failed: " + error);
                finish(false, false);
            }

            @Override
            public void onConnectionFinished(HttpConnection c) {
                // These UTF-8 bytes are both compared and written, so the change check is byte for
                // byte.
                byte[] body = c.getBodyString().getBytes(Charset.forName("UTF-8"));
                // a body that is not a config is not kept
                if (!c.isSucceeded() || PlistParser.parse(new ByteArrayInputStream(body)).isEmpty()) {
                    finish(false, false);
                    return;
                }
                try {
                    // Compared before the write replaces the file. No file yet reads as null and
                    // counts as changed.
                    boolean changed = !Arrays.equals(body, read());
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    out.write(body);
                    out.close();
                    // Stored after the file is written: the app's version code goes with each kept
                    // download.
                    ConfigStorage.getFrameworkConfigStore().putLong("hs.commons.config.remote.file.url.version", AppInfo.getVersionCode());
                    finish(changed, true);
                } catch (IOException e) {
                    // A failed write reports neither a change nor success.
                    finish(false, false);
                }
            }
        });
        connection.startAsync();
        return true;
    }

    private byte[] read() throws IOException {
        if (!cacheFile.exists()) {
            return null;
        }
        // Sized to the whole file; readFully fills it or throws.
        byte[] bytes = new byte[(int) cacheFile.length()];
        FileInputStream in = new FileInputStream(cacheFile);
        try {
            new DataInputStream(in).readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }

    private void finish(boolean changed, boolean success) {
        // Cleared before the listener runs, so the listener may start the next download.
        connection = null;
        listener.onFinish(changed, success);
    }
}
