package net.vallara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;

/**
 * The ads handed to the app, by placement; released ads are dropped when new ones come.
 */
public class AdStore {
    private static AdStore instance;

    private final Map<String, List<AcbAd>> ads = new HashMap<>();

    public static synchronized AdStore getInstance() {
        if (instance == null) {
            instance = new AdStore();
        }
        return instance;
    }

    /**
     * Only released ads are pruned. Unreleased ones stay even when expired, and the new ads are
     * appended after them.
     */
    public synchronized void addAds(String placementName, List<? extends AcbAd> newAds) {
        List<AcbAd> list = ads.get(placementName);
        if (list == null) {
            list = new ArrayList<>();
            ads.put(placementName, list);
        }
        // Walks backwards so that removing by index does not skip the element after a removed one.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isReleased()) {
                list.remove(i);
            }
        }
        list.addAll(newAds);
    }
}
