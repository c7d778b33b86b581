package net.vallara.ads.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.analytics.AdsEventReporter;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.task.AdStrategy;
import net.vallara.ads.task.HigherCpmStrategy;
import net.vallara.ads.task.MopubStrategy;
import net.vallara.ads.task.PreemptionStrategy;

/**
 * The ad pool of one placement. Its strategy loads the placement's units; loaded ads wait in the
 * pool until they expire. Requests are served from the pool, highest CPM first; a request the
 * pool can't fill waits for the strategy's run to end.
 */
public class AdLoader {

    public interface AdPoolListener {
        void showPreemption();
    }

    interface RequestCallback {
        void onAdsLoaded(List<AcbAd> ads);

        void onLoadFinished(AdError2 error);
    }

    /**
     * remaining is the number of ads still owed. received records that at least one ad was
     * delivered, which turns a failed run into a success for this request.
     */
    private static class PendingRequest {
        final RequestCallback callback;
        int remaining;
        boolean received;

        PendingRequest(RequestCallback callback, int remaining) {
            this.callback = callback;
            this.remaining = remaining;
        }
    }

    private final Context context;
    private AcbPlacementConfig config;
    private AdStrategy strategy;
    private AcbPlacementConfig strategyConfig;
    private final List<AcbAd> pool = new ArrayList<>();
    private final List<PendingRequest> pendingRequests = new ArrayList<>();
    private final List<AdPoolListener> poolListeners = new ArrayList<>();

    private final AdStrategy.Listener strategyListener = new AdStrategy.Listener() {
        @Override
        public void onAdsLoaded(AdStrategy s, List<AcbAd> ads) {
            // Ads are pooled first, then every pool listener is told. The copy lets a listener
            // remove itself during the callback.
            pool.addAll(ads);
            AdsEventReporter.updateAdsCount(AdLoader.this, pool.size());
            for (AdPoolListener listener : new ArrayList<>(poolListeners)) {
                listener.showPreemption();
            }
        }

        @Override
        public void onLoadFinished(AdStrategy s, AdError2 error) {
            // Snapshot, then clear. A request added from inside a callback waits for the next run
            // instead of joining this loop.
            List<PendingRequest> requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            for (PendingRequest request : requests) {
                serve(request);
                // Whatever the pool holds is handed out before the run is reported. The error
                // reaches only requests that got nothing: if 3 were asked for and 1 arrived, a
                // failed run reports null.
                request.callback.onLoadFinished(request.received || error == null ? null : error);
            }
        }
    };

    public AdLoader(Context context, AcbPlacementConfig config) {
        this.context = context;
        this.config = config;
        AdsEventReporter.reportDeadAds(this);
    }

    public String getPlacementName() {
        return config.getPlacementName();
    }

    public AcbPlacementConfig getConfig() {
        return config;
    }

    /**
     * Takes the new config; a running load ends with the old one.
     */
    void updateConfig(AcbPlacementConfig config) {
        this.config = config;
    }

    /**
     * Preloads: starts loading when the pool holds fewer than count valid ads.
     */
    public void load(Context context, int count) {
        // Expired ads are dropped first, so they never count toward count.
        removeExpired();
        if (pool.size() < count) {
            startLoading();
        }
    }

    public synchronized List<AcbAd> fetchAds(int count, boolean keepLoading, String tag) {
        removeExpired();
        // Highest CPM first. For CPMs 0.5, 2.0 and 1.2 with count 2, this returns 2.0 then 1.2.
        Collections.sort(pool, new Comparator<AcbAd>() {
            @Override
            public int compare(AcbAd a, AcbAd b) {
                return Float.compare(b.getCpm(), a.getCpm());
            }
        });
        // Copied because subList is a view of the pool. A count above the pool size takes the
        // whole pool.
        List<AcbAd> ads = new ArrayList<>(pool.subList(0, Math.min(count, pool.size())));
        pool.removeAll(ads);
        AdsEventReporter.updateAdsCount(this, pool.size());
        return ads;
    }

    public synchronized void returnAds(List<AcbAd> ads) {
        for (AcbAd ad : ads) {
            // Expired ads and ads already in the pool are not taken back.
            if (!ad.isExpired() && !NetworkUtils.containsAd(pool, ad)) {
                pool.add(ad);
            }
        }
        AdsEventReporter.updateAdsCount(this, pool.size());
    }

    /**
     * The highest CPM in the pool, 0 when empty.
     */
    public float getPreemptCpm() {
        float cpm = 0;
        for (AcbAd ad : pool) {
            cpm = Math.max(cpm, ad.getCpm());
        }
        return cpm;
    }

    /**
     * A listener already added is kept once.
     */
    public void addPoolListener(AdPoolListener listener) {
        if (!poolListeners.contains(listener)) {
            poolListeners.add(listener);
        }
    }

    public void removePoolListener(AdPoolListener listener) {
        poolListeners.remove(listener);
    }

    void request(int count, RequestCallback callback) {
        PendingRequest request = new PendingRequest(callback, count);
        serve(request);
        // A request the pool fills completely, including count 0, ends at once and starts no load.
        if (request.remaining <= 0) {
            callback.onLoadFinished(null);
            return;
        }
        // Otherwise it waits for the end of the strategy's run; a run already going is joined, not
        // restarted.
        pendingRequests.add(request);
        startLoading();
    }

    void cancelRequest(RequestCallback callback) {
        for (Iterator<PendingRequest> it = pendingRequests.iterator(); it.hasNext(); ) {
            // Removes every pending entry that has this callback.
            if (it.next().callback == callback) {
                it.remove();
            }
        }
    }

    private void serve(PendingRequest request) {
        List<AcbAd> ads = fetchAds(request.remaining, false, null);
        if (!ads.isEmpty()) {
            request.remaining -= ads.size();
            request.received = true;
            request.callback.onAdsLoaded(ads);
        }
    }

    private void removeExpired() {
        for (Iterator<AcbAd> it = pool.iterator(); it.hasNext(); ) {
            AcbAd ad = it.next();
            if (ad.isExpired()) {
                it.remove();
                // Expired ads are released as they leave the pool.
                ad.release();
            }
        }
    }

    private void startLoading() {
        // A new strategy is built only when there is none yet, or when the config object changed
        // and the current strategy is idle. A running strategy finishes with its old config. The
        // test is by reference, so a new config object with equal content still counts as changed.
        if (strategy == null || (strategyConfig != config && strategy.getState() == AdStrategy.State.IDLE)) {
            strategyConfig = config;
            strategy = createStrategy();
            strategy.setPlacement(config);
            strategy.setListener(strategyListener);
        }
        if (strategy.getState() == AdStrategy.State.IDLE) {
            strategy.startNow();
        }
    }

    private AdStrategy createStrategy() {
        // Strategy names are case-insensitive. Preemption uses the "preemption" settings, the
        // others use "round", and any other name falls back to higherCPM.
        if ("preemption".equalsIgnoreCase(config.getStrategyType())) {
            return new PreemptionStrategy(config.getLoadConfig(), config.getPreemption());
        }
        if ("mopub".equalsIgnoreCase(config.getStrategyType())) {
            return new MopubStrategy(config.getLoadConfig(), config.getRound());
        }
        return new HigherCpmStrategy(config.getLoadConfig(), config.getRound());
    }
}
