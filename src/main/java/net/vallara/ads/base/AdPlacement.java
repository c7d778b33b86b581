package net.vallara.ads.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.MapUtils;

/**
 * One vendor unit of a placement, read from its config map: "vendor" (the adapter's name, e.g.
 * "FacebookNative"), "ids" (the vendor's unit id first), "cpm", "requestCount", "reportLevel",
 * "expireTime" (seconds; else the adapter's default), "preCacheImage", "preCacheVideo", "muted".
 */
public class AdPlacement {

    public static class Vendor {
        private final String name;

        Vendor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<String, ?> configMap;
    private final Vendor vendor;
    private final String[] ids;
    private String placementName;
    /**
     * Stays -1 until setCacheOptions supplies the adapter's default. With no "expireTime" either,
     * the expiry is -1000 ms, which AcbAd treats as never expiring.
     */
    private int expireSeconds = -1;
    /**
     * Package-private so AdPlacementConfig.create can set it; null for a unit built any other way.
     */
    String adType;

    protected AdPlacement(Map<String, ?> configMap, String placementName) {
        this.configMap = configMap;
        this.placementName = placementName;
        // A missing vendor gives "", for which AdVendorAdapter.create builds no adapter.
        vendor = new Vendor(MapUtils.getString(configMap, "", "vendor"));
        List<?> idList = MapUtils.getList(configMap, "ids");
        List<String> idStrings = new ArrayList<>();
        if (idList != null) {
            for (Object id : idList) {
                // Ids are stringified as stored, so a Double id of 123 becomes "123.0".
                idStrings.add(String.valueOf(id));
            }
        }
        ids = idStrings.toArray(new String[0]);
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    /**
     * The kind of placement the unit serves (its placement config's ad name).
     */
    public String getAdType() {
        return adType;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getVendorName() {
        return vendor.getName();
    }

    public String getDescription() {
        // For example, "home/FacebookNative[123, 456]".
        return placementName + "/" + vendor.getName() + Arrays.toString(ids);
    }

    public String[] getPlacementIds() {
        // Returns the array itself, so changes made by a caller change the unit.
        return ids;
    }

    public Map<String, ?> getConfigMap() {
        return configMap;
    }

    /**
     * Whether the unit takes ads of this kind (its "categories" list); a unit without the list
     * takes every kind.
     */
    public boolean hasCategory(int category) {
        List<?> categories = MapUtils.getList(configMap, "categories");
        // Checks both Integer and Double, since a parsed number may be either type. 2 matches [2]
        // and [2.0].
        return categories == null || categories.contains(category) || categories.contains((double) category);
    }

    public String getContentUrl() {
        return MapUtils.getString(configMap, null, "contentUrl");
    }

    public Map<String, ?> getKeywords() {
        return MapUtils.getMap(configMap, "keywords");
    }

    public float getCpm() {
        return MapUtils.getFloat(configMap, 0f, "cpm");
    }

    public int getRequestCount() {
        return MapUtils.getInt(configMap, 1, "requestCount");
    }

    public int getReportLevel() {
        return MapUtils.getInt(configMap, 1, "reportLevel");
    }

    public boolean isPreCacheImage() {
        return MapUtils.getBoolean(configMap, false, "preCacheImage");
    }

    public boolean isPreCacheVideo() {
        return MapUtils.getBoolean(configMap, false, "preCacheVideo");
    }

    /**
     * Null when the unit sets no "corner".
     */
    public AdCornerConfig getCornerConfig() {
        Map<String, ?> corner = MapUtils.getMap(configMap, "corner");
        return corner == null ? null : new AdCornerConfig(corner);
    }

    public boolean isMuted() {
        return MapUtils.getBoolean(configMap, false, "muted");
    }

    /**
     * How long a loaded ad stays valid: the unit's "expireTime", else the adapter's default.
     */
    public long getExpireTimeMillis() {
        // Converts seconds to milliseconds as a long; 3600 becomes 3,600,000.
        return MapUtils.getInt(configMap, expireSeconds, "expireTime") * 1000L;
    }

    /**
     * The adapter's defaults: the expiry in seconds, then its request limits.
     */
    public void setCacheOptions(int expireSeconds, int... requestLimits) {
        this.expireSeconds = expireSeconds;
    }
}
