package net.vallara.ads.common.download;

import net.vallara.ads.common.util.AdError2;

/**
 * What a DownloadTask fetches, and how.
 */
public interface DownloadRequest {
    interface Callback {
        void onFinished();

        void onFailed(AdError2 error);
    }

    /**
     * The end of the fetch is reported through onFinished or onFailed.
     */
    void start(Callback callback);

    void cancel();
}
