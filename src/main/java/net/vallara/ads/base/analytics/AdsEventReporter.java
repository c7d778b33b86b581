/*
 * Builds ad-event parameter maps, hands them to the Firebase or Trident loggers, and keeps a count
 * of ads for each placement in shared preferences. Parameter maps carry placement_name, vendor and
 * id0 to id2 from putIds. updateAdsCount stores the current count under AdsCount_ plus the
 * placement name. reportDeadAds later reads that count, posts one ad_discard event per stored ad
 * to the main thread and resets the count to zero. The duration formatters put milliseconds into
 * labelled ranges of seconds.
 */
package net.vallara.ads.base.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbUserConfig;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.prefs.SharedPrefs;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.loader.AdLoader;

public class AdsEventReporter {
    // Returns the bucket "start-ends" of width step below max with start <= value < end, else "maxs-"
    private static String formatRange(double value, double max, double step) {
        // The loop only walks upward from zero, so a negative value matches no bucket and also
        // gets the max label.
        double start = 0.0d;
        while (start < max) {
            if (start <= value && value < start + step) {
                return start + "-" + (start + step) + "s";
            }
            start += step;
        }
        return max + "s-";
    }

    public static String formatDurationRange(long millis) {
        // Example: 3500 ms is 3.5 s, which lands in the bucket from 2.0, giving "2.0-4.0s". 31000
        // ms is at or past 30, giving "30.0s-".
        return formatRange(millis / 1000.0f, 30.0d, 2.0d);
    }

    public static String formatShortDurationRange(long millis) {
        // Half-second buckets up to 10 s. For example, 1200 ms gives "1.0-1.5s".
        return formatRange(millis / 1000.0f, 10.0d, 0.5d);
    }

    public static String formatLongDurationRange(long millis) {
        return formatRange(millis / 1000.0f, 60.0d, 2.0d);
    }

    public static Map<String, String> buildPlacementParams(AdPlacement adPlacement) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("placement_name", adPlacement.getPlacementName());
        hashMap.put("vendor", adPlacement.getVendor().getName());
        putIds(hashMap, adPlacement.getPlacementIds());
        return hashMap;
    }

    /**
     * Hands an event of the ad unit itself to Trident, with the unit's placement, vendor, ids and
     * ad type.
     */
    public static void reportToTrident(String eventName, AdPlacement adPlacement) {
        Map<String, String> params = buildPlacementParams(adPlacement);
        // adtype is added only for Trident. The Firebase path carries no ad type.
        params.put("adtype", adPlacement.getAdType());
        TridentLogEventManager.getInstance().logEvent(eventName, params, null);
    }

    public static void reportRepeatedly(final String eventName, final Map<String, String> map, final int count) {
        // Runs on the main thread. A count of zero or less sends nothing, and the logger is
        // checked again before each send.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    if (AcbUserConfig.firebaseLogger != null) {
                        FirebaseEventLogger.reportAdEvent(eventName, map);
                    }
                }
            }
        });
    }

    public static void putIds(Map<String, String> map, String[] ids) {
        // A null or empty array still yields an id0 entry, so later id hashing always has a first
        // part.
        if (ids == null || ids.length <= 0) {
            map.put("id0", "defaultId");
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (i == 0) {
                map.put("id0", ids[0]);
            } else if (i == 1) {
                map.put("id1", ids[1]);
            } else {
                map.put("id2", ids[2]);
            }
        }
    }

    public static void reportDeadAds(AdLoader controller) {
        String key = "AdsCount_" + controller.getPlacementName();
        Integer num = SharedPrefs.getInstance().getInt(key, 0);
        // Any nonzero count, even a negative one, resets the key. A negative count sends no events
        // because reportRepeatedly loops zero times.
        if (num.intValue() != 0) {
            AcbLog.info("AcbAdPlacementController_AdsCount", "Dead Ads: " + num);
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("placement_name", controller.getPlacementName());
            hashMap.put("reason", "dead");
            reportRepeatedly("ad_discard", hashMap, num.intValue());
            SharedPrefs.getInstance().putInt(key, 0);
        }
    }

    public static void updateAdsCount(AdLoader controller, int count) {
        String key = "AdsCount_" + controller.getPlacementName();
        int storedCount = SharedPrefs.getInstance().getInt(key, 0);
        // Preferences are written only when the value changes, so repeated calls with the same
        // count cost no write.
        if (storedCount != count) {
            AcbLog.info("AcbAdPlacementController_AdsCount", "Count changed: " + storedCount + " to " + count);
            SharedPrefs.getInstance().putInt(key, count);
        }
    }
}
