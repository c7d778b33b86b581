package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.loader.AcbPlacementConfig;

/**
 * A unit with its placement's settings; the banner size is the placement's, else the unit's "size"
 * {width, height}.
 */
public class AdPlacementConfig extends AdPlacement {

    public static class AdSizeInfo {
        private final int width;
        private final int height;

        public AdSizeInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final AdSizeInfo size;

    public AdPlacementConfig(Map<String, ?> configMap, String placementName, AdSizeInfo placementSize) {
        super(configMap, placementName);
        size = placementSize != null ? placementSize
                : new AdSizeInfo(MapUtils.getInt(configMap, 320, "size", "width"), MapUtils.getInt(configMap, 50, "size", "height"));
    }

    public static AdPlacementConfig create(Map<String, ?> configMap, String placementName, AcbPlacementConfig.PlacementConfig placementConfig) {
        return new AdPlacementConfig(configMap, placementName, placementConfig.getAdSize());
    }

    public AdSizeInfo getSizeInfo() {
        return size;
    }

    public AdSizeInfo getSize() {
        return size;
    }

    public AdSizeInfo getAdSize() {
        return size;
    }
}
