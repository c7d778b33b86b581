package net.vallara.ads.expressad.remoteui;

import net.vallara.ads.common.download.DownloadRequest;
import net.vallara.ads.common.util.AdError2;

/**
 * A theme to fetch: the zip at the URL, unpacked into the local directory.
 */
public class ThemeDownloadRequest implements DownloadRequest {
    private final String url;
    private final String localPath;
    private RemoteZipDownloader downloader;

    public ThemeDownloadRequest(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    @Override
    public void start(final Callback callback) {
        // Each start makes a new downloader; cancel releases only the latest one.
        downloader = new RemoteZipDownloader(url, localPath);
        downloader.setListener(new RemoteZipDownloader.DownloadListener() {
            @Override
            public void onSuccess(RemoteZipDownloader remoteZipDownloader, String path) {
                callback.onFinished();
            }

            @Override
            public void onFailure(RemoteZipDownloader remoteZipDownloader, AdError2 error) {
                callback.onFailed(error);
            }
        });
        downloader.start();
    }

    @Override
    public void cancel() {
        // Canceling before start does nothing.
        if (downloader != null) {
            downloader.release();
        }
    }
}
