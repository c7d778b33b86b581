package net.vallara.ads.common.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;

/**
 * A GET of one URL on the worker thread, its body saved to the download file. The listener hears
 * on the main thread: onFinished once the server answered (isSuccessful tells a 2xx answer),
 * onFailed when the exchange broke. Nothing is heard after cancel().
 */
public class HttpConnection {

    public interface ConnectionListener {
        void onFinished(HttpConnection connection);

        void onFailed(HttpConnection connection, AdError2 error);
    }

    private final String url;
    private File downloadFile;
    private volatile ConnectionListener listener;
    private volatile boolean canceled;
    /**
     * -1 until the server answers, which isSuccessful reads as not successful.
     */
    private int responseCode = -1;

    public HttpConnection(String url) {
        this.url = url;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }

    public void start() {
        ThreadManager.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AdError2 error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        responseCode = connection.getResponseCode();
                        // A non-2xx answer still ends in onFinished with nothing saved; the caller
                        // checks isSuccessful.
                        if (isSuccessful() && downloadFile != null) {
                            try (InputStream in = connection.getInputStream();
                                 OutputStream out = new FileOutputStream(downloadFile)) {
                                byte[] buffer = new byte[8192];
                                int read;
                                // Stops copying once canceled, leaving a partly written file.
                                while ((read = in.read(buffer)) > 0 && !canceled) {
                                    out.write(buffer, 0, read);
                                }
                            }
                        }
                    } finally {
                        // Disconnects whether the copy finished, failed or stopped.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Any I/O failure, a malformed URL included, becomes one error with code 0.
                    error = AdErrorFactory.create(0, "Connection failed: " + e);
                }
                final AdError2 failure = error;
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once, so a cancel between the check and the call cannot null it.
                        ConnectionListener l = listener;
                        // A cancel made before this runs drops the result, even when the work
                        // already finished.
                        if (canceled || l == null) {
                            return;
                        }
                        if (failure == null) {
                            l.onFinished(HttpConnection.this);
                        } else {
                            l.onFailed(HttpConnection.this, failure);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        canceled = true;
        listener = null;
    }
}
