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

    /**
     * The flashing call-to-action of an express ad: whether it flashes, with a bubble, how many
     * times (negative = for ever) and how many ms apart.
     */
    public static class FlashButtonInfo {
        private boolean enabled;
        private boolean needBubble;
        /**
         * A new button is disabled, flashes without limit (-1) and flashes 1000 ms apart.
         */
        private int animationCount = -1;
        private long animationInterval = 1000;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean needBubble() {
            return needBubble;
        }

        public int getMaxCount() {
            return animationCount;
        }

        public long getInterval() {
            return animationInterval;
        }
    }

    private final AdSizeInfo size;
    private FlashButtonInfo flashButton = new FlashButtonInfo();

    public AdPlacementConfig(Map<String, ?> configMap, String placementName, AdSizeInfo placementSize) {
        super(configMap, placementName);
        // The placement's size wins over the unit's "size". Without either, the size is 320x50.
        size = placementSize != null ? placementSize
                : new AdSizeInfo(MapUtils.getInt(configMap, 320, "size", "width"), MapUtils.getInt(configMap, 50, "size", "height"));
    }

    public static AdPlacementConfig create(Map<String, ?> configMap, String placementName, AcbPlacementConfig.PlacementConfig placementConfig) {
        AdPlacementConfig unit = new AdPlacementConfig(configMap, placementName, placementConfig.getAdSize());
        unit.adType = placementConfig.getAdName();
        // Without a placement flash button the default stays, which is disabled.
        if (placementConfig.getFlashButton() != null) {
            unit.flashButton = placementConfig.getFlashButton();
        }
        return unit;
    }

    /**
     * How many times its CPM a later ad must bid to replace this unit's ad on screen.
     */
    public float getCpmMultiplier() {
        // Defaults to 1, so the unit's ad is replaced by any later ad bidding above its CPM.
        return MapUtils.getFloat(getConfigMap(), 1f, "cpmMultiplier");
    }

    public FlashButtonInfo getBubbleConfig() {
        return flashButton;
    }

    public AdSizeInfo getAdSize() {
        return size;
    }
}
