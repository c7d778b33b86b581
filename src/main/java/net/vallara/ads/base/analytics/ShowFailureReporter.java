/*
 * Reports one ad_show_failed event to Firebase for a placement. It sends the same placement,
 * vendor and id parameters that buildPlacementParams builds, through the main-thread
 * reportRepeatedly path.
 */
package net.vallara.ads.base.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AdPlacement;

public class ShowFailureReporter {
    public static void reportShowFailure(AdPlacement adPlacement) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("placement_name", adPlacement.getPlacementName());
        hashMap.put("vendor", adPlacement.getVendor().getName());
        AdsEventReporter.putIds(hashMap, adPlacement.getPlacementIds());
        AdsEventReporter.reportRepeatedly("ad_show_failed", hashMap, 1);
    }
}
