package net.vallara.ads.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.common.util.MapUtils;

/**
 * A placement read from its config map: "strategy" ("higherCPM", "preemption" or "mopub"),
 * "groups" (vendor groups loaded one after another: "delay" in ms before the rest of the group is
 * dropped, -1 = wait for all; "concurrency"; "ads", the units), "round" {retryCount,
 * retryInterval ms}, "preemption" {maxRounds, interval s, startDelay s}.
 */
public class AcbPlacementConfig {

    /**
     * Base placement settings. getAdSize and getFlashButton return null here; a subclass returned
     * by createPlacementConfig can supply them.
     */
    public static class PlacementConfig {
        protected final String adName;
        protected final Map<String, ?> configMap;

        public PlacementConfig(String adName, Map<String, ?> configMap) {
            this.adName = adName;
            this.configMap = configMap;
        }

        /**
         * The kind of placement: "expressad", "interstitialad", "nativead" or "rewardedvideoad".
         */
        public String getAdName() {
            return adName;
        }

        /**
         * The size every unit of the placement shows at; null when the units set their own.
         */
        public AdPlacementConfig.AdSizeInfo getAdSize() {
            return null;
        }

        /**
         * The express ads' flashing call-to-action; null where the placement has none.
         */
        public AdPlacementConfig.FlashButtonInfo getFlashButton() {
            return null;
        }
    }

    /**
     * One entry of "groups". When LoadConfig builds it, the unit list is unmodifiable.
     */
    public static class VendorGroup {
        private final long delay;
        private final int concurrency;
        private final List<AdPlacement> placements;

        VendorGroup(long delay, int concurrency, List<AdPlacement> placements) {
            this.delay = delay;
            this.concurrency = concurrency;
            this.placements = placements;
        }

        public long getDelay() {
            return delay;
        }

        public int getConcurrency() {
            return concurrency;
        }

        public List<AdPlacement> getPlacements() {
            return placements;
        }
    }

    /**
     * Inner (non-static) class, so it can only be created through an AcbPlacementConfig instance.
     * It holds the vendor groups in config order.
     */
    public class LoadConfig {
        private final String name;
        private final List<VendorGroup> vendorGroups = new ArrayList<>();

        protected LoadConfig(Map<String, ?> configMap, String name, PlacementConfig placementConfig) {
            this.name = name;
            List<?> groups = MapUtils.getList(configMap, "groups");
            // When there are no "groups", the config keeps an empty group list rather than
            // failing.
            if (groups == null) {
                return;
            }
            for (Object group : groups) {
                // Group entries and "ads" entries that are not maps are skipped without notice.
                if (!(group instanceof Map)) {
                    continue;
                }
                Map<String, ?> groupMap = (Map<String, ?>) group;
                List<AdPlacement> units = new ArrayList<>();
                List<?> ads = MapUtils.getList(groupMap, "ads");
                if (ads != null) {
                    for (Object ad : ads) {
                        if (ad instanceof Map) {
                            units.add(createAdUnitConfig((Map<String, ?>) ad, name, placementConfig));
                        }
                    }
                }
                // Defaults are delay -1 (wait for all) and concurrency 1. A group without usable
                // ads is still added, with an empty unit list.
                vendorGroups.add(new VendorGroup(MapUtils.getInt(groupMap, -1, "delay"),
                        MapUtils.getInt(groupMap, 1, "concurrency"), Collections.unmodifiableList(units)));
            }
        }

        /**
         * Hook for subclasses that build their own unit type. It receives the same placementConfig
         * for every unit of the placement.
         */
        protected AdPlacement createAdUnitConfig(Map<String, ?> unitMap, String name, PlacementConfig placementConfig) {
            return AdPlacementConfig.create(unitMap, name, placementConfig);
        }

        public String getName() {
            return name;
        }

        public List<VendorGroup> getVendorGroups() {
            return vendorGroups;
        }
    }

    /**
     * The "round" settings. Missing keys give retryCount 0 and retryInterval 0.
     */
    public static class PlacementRound {
        private final int retryCount;
        private final float retryInterval;

        PlacementRound(Map<String, ?> map) {
            retryCount = MapUtils.getInt(map, 0, "retryCount");
            retryInterval = MapUtils.getFloat(map, 0f, "retryInterval");
        }

        public int getRetryCount() {
            return retryCount;
        }

        public float getRetryInterval() {
            return retryInterval;
        }
    }

    public static class PlacementPreemption {
        private final int maxRounds;
        private final float interval;
        private final int startDelay;

        /**
         * Missing keys give one round, no interval and no start delay. interval is a float, while
         * startDelay is whole seconds.
         */
        PlacementPreemption(Map<String, ?> map) {
            maxRounds = MapUtils.getInt(map, 1, "maxRounds");
            interval = MapUtils.getFloat(map, 0f, "interval");
            startDelay = MapUtils.getInt(map, 0, "startDelay");
        }

        public int getMaxRounds() {
            return maxRounds;
        }

        public float getInterval() {
            return interval;
        }

        public int getStartDelay() {
            return startDelay;
        }
    }

    private final String placementName;
    private String strategyType;
    private PlacementConfig placementConfig;
    private LoadConfig loadConfig;
    private PlacementRound round;
    private PlacementPreemption preemption;

    protected AcbPlacementConfig(String adName, String placementName, Map<String, ?> configMap) {
        this.placementName = placementName;
        // parseConfig and the create hooks run inside this constructor. A subclass override
        // therefore runs before the subclass's own field initializers.
        parseConfig(adName, placementName, configMap);
    }

    /**
     * Null for a placement without config.
     */
    public static AcbPlacementConfig create(String adName, String placementName, Map<String, ?> configMap) {
        // An empty map counts as no config, the same as null.
        if (configMap == null || configMap.isEmpty()) {
            return null;
        }
        return new AcbPlacementConfig(adName, placementName, configMap);
    }

    protected void parseConfig(String adName, String placementName, Map<String, ?> configMap) {
        // Without a "strategy" key the placement uses "higherCPM".
        strategyType = MapUtils.getString(configMap, "higherCPM", "strategy");
        // Must come before createLoadConfig, because every unit is built with this
        // placementConfig.
        placementConfig = createPlacementConfig(adName, configMap);
        loadConfig = createLoadConfig(placementName, configMap, placementConfig);
        round = new PlacementRound(MapUtils.getMap(configMap, "round"));
        preemption = new PlacementPreemption(MapUtils.getMap(configMap, "preemption"));
    }

    protected PlacementConfig createPlacementConfig(String adName, Map<String, ?> configMap) {
        return new PlacementConfig(adName, configMap);
    }

    protected LoadConfig createLoadConfig(String name, Map<String, ?> configMap, PlacementConfig placementConfig) {
        return new LoadConfig(configMap, name, placementConfig);
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public PlacementConfig getPlacementConfig() {
        return placementConfig;
    }

    public LoadConfig getLoadConfig() {
        return loadConfig;
    }

    public PlacementRound getRound() {
        return round;
    }

    public PlacementPreemption getPreemption() {
        return preemption;
    }
}
