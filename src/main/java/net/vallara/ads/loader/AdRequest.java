package net.vallara.ads.loader;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;

/**
 * The app's request for ads of one placement: the ads arrive through onAdsLoaded (possibly more
 * than once), then onLoadFinished ends the request, with an error when no ad came.
 */
public abstract class AdRequest {

    public interface LoadListener {
        void onAdsLoaded(AdRequest request, List<AcbAd> ads);

        void onLoadFinished(AdRequest request, AdError2 error);
    }

    protected final Context context = AcbContext.getApplication();
    protected final String placementName;
    protected AdLoader loader;
    private AdLoader.RequestCallback callback;

    protected AdRequest(String placementName) {
        this.placementName = placementName;
    }

    protected abstract AdLoader getLoader();

    public String getPlacementName() {
        return placementName;
    }

    protected void load(int count, final LoadListener listener) {
        // Starting a load first drops the previous request of this object.
        release();
        final AdLoader adLoader = getLoader();
        if (adLoader == null) {
            // The no-config error is posted to the main handler, so it always arrives after load
            // returns, never inside it.
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadFinished(AdRequest.this,
                                AdErrorFactory.create(0, "No config for placement " + placementName));
                    }
                }
            });
            return;
        }
        callback = new AdLoader.RequestCallback() {
            @Override
            public void onAdsLoaded(List<AcbAd> ads) {
                if (listener != null) {
                    listener.onAdsLoaded(AdRequest.this, ads);
                } else {
                    adLoader.returnAds(ads);
                }
            }

            @Override
            public void onLoadFinished(AdError2 error) {
                // Cleared before the listener runs, so a release called from the listener has
                // nothing to cancel.
                callback = null;
                if (listener != null) {
                    listener.onLoadFinished(AdRequest.this, error);
                }
            }
        };
        // May call back synchronously, before this returns, when the pool alone fills the request.
        adLoader.request(count, callback);
    }

    /**
     * Drops the request; nothing is reported after it.
     */
    public void release() {
        if (callback != null && loader != null) {
            loader.cancelRequest(callback);
        }
        callback = null;
    }
}
