package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.AdError2;

/**
 * Keeps one vendor ad per key (a unit or zone id) for all adapters loading that key: the first
 * request starts the vendor load, its result reaches every waiting adapter, each with its own ad
 * instance; the events of a shown ad reach the instance shown under the key.
 */
public abstract class AdVendorManager {

    public interface AdapterCallback {
        AdInstance createAdInstance(AdPlacement placement);
    }

    public interface AdInstance {
        void onAdDisplayed();

        void onAdClicked();

        void onAdClosed();

        void onRewarded();
    }

    private final Map<String, List<AdapterCallback>> requests = new HashMap<>();
    private final Map<String, AdInstance> shownAds = new HashMap<>();
    /**
     * Volatile so handler threads see the flag set by another thread.
     */
    private volatile boolean initialized;

    protected AdVendorManager() {
    }

    /**
     * Runs the vendor's initialization on the first handler; the callback runs on the second.
     */
    public void initialize(final Application application, Handler initHandler, final Handler callbackHandler, final Runnable callback) {
        // Once initialized, only the callback is posted. A failed init leaves the flag false, so
        // the next call runs onInitialize again, as does a call made while one is still running.
        if (initialized) {
            post(callbackHandler, callback);
            return;
        }
        initHandler.post(new Runnable() {
            @Override
            public void run() {
                onInitialize(application, callbackHandler, callback);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected abstract void onInitialize(Application application, Handler handler, Runnable callback);

    protected void notifyInitSucceeded(Handler handler, Runnable callback) {
        initialized = true;
        post(handler, callback);
    }

    protected void notifyInitFailed(Handler handler, Runnable callback) {
        post(handler, callback);
    }

    public void requestAd(String key, AdapterCallback callback) {
        synchronized (requests) {
            List<AdapterCallback> waiting = requests.get(key);
            if (waiting == null) {
                waiting = new ArrayList<>();
                requests.put(key, waiting);
            }
            waiting.add(callback);
            // Only the first waiting adapter starts the vendor load; later ones wait for its
            // result.
            if (waiting.size() > 1) {
                return;
            }
        }
        // Called outside the lock, so the vendor call does not hold it.
        onRequestAd(key, callback);
    }

    public void cancelRequest(String key, AdapterCallback callback) {
        synchronized (requests) {
            List<AdapterCallback> waiting = requests.get(key);
            if (waiting != null) {
                // Removing the last adapter leaves an empty list, so the next request for the key
                // starts a new load.
                waiting.remove(callback);
            }
        }
        // Runs even when the callback was not waiting.
        onCancelRequest(key, callback);
    }

    public void showAd(String key, AdInstance ad) {
        synchronized (shownAds) {
            // A later show replaces the earlier instance, which then hears no more events.
            shownAds.put(key, ad);
        }
        onShowAd(key, ad);
    }

    public void releaseAd(String key, AdInstance ad) {
        synchronized (shownAds) {
            // Removes the entry only while it is still this instance, so releasing a replaced ad
            // keeps the newer one's events.
            if (shownAds.get(key) == ad) {
                shownAds.remove(key);
            }
        }
        onReleaseAd(key, ad);
    }

    protected abstract void onRequestAd(String key, AdapterCallback callback);

    protected abstract void onCancelRequest(String key, AdapterCallback callback);

    protected abstract void onShowAd(String key, AdInstance ad);

    protected abstract void onReleaseAd(String key, AdInstance ad);

    protected void notifyAdLoaded(String key) {
        // The key's waiting list is removed before delivery, so a request made during delivery
        // starts a new vendor load.
        for (AdapterCallback callback : takeRequests(key)) {
            AdVendorAdapter adapter = (AdVendorAdapter) callback;
            // Each callback must be an AdVendorAdapter whose createAdInstance returns an AcbAd, or
            // the cast throws ClassCastException.
            adapter.notifyLoaded(Collections.singletonList((AcbAd) callback.createAdInstance(adapter.getPlacement())));
        }
    }

    protected void notifyAdLoadFailed(String key, AdError2 error) {
        for (AdapterCallback callback : takeRequests(key)) {
            ((AdVendorAdapter) callback).notifyLoadFailed(error);
        }
    }

    protected void notifyAdDisplayed(String key) {
        // Events for a key with no shown instance are dropped.
        AdInstance ad = shownAd(key);
        if (ad != null) {
            ad.onAdDisplayed();
        }
    }

    protected void notifyAdClicked(String key) {
        AdInstance ad = shownAd(key);
        if (ad != null) {
            ad.onAdClicked();
        }
    }

    protected void notifyAdClosed(String key) {
        AdInstance ad = shownAd(key);
        if (ad != null) {
            ad.onAdClosed();
        }
    }

    protected void notifyRewarded(String key) {
        AdInstance ad = shownAd(key);
        if (ad != null) {
            ad.onRewarded();
        }
    }

    private List<AdapterCallback> takeRequests(String key) {
        synchronized (requests) {
            List<AdapterCallback> waiting = requests.remove(key);
            return waiting != null ? waiting : Collections.<AdapterCallback>emptyList();
        }
    }

    private AdInstance shownAd(String key) {
        synchronized (shownAds) {
            return shownAds.get(key);
        }
    }

    private static void post(Handler handler, Runnable callback) {
        // A null callback is skipped.
        if (callback != null) {
            handler.post(callback);
        }
    }
}
