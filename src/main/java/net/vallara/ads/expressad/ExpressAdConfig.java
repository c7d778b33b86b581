/*
 * Parses one express-ad placement's remote map into typed settings: the base class's fields plus
 * auto-refresh, custom UI URLs, switch animation style and image compression. create returns null
 * for a null or empty map, so callers treat null as "no such placement". The createPlacementConfig
 * and createLoadConfig overrides supply the nested size and preemption types defined here. Each
 * nested class reads its own sub-map with fixed defaults, so missing keys fall back to those
 * values.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.loader.AcbPlacementConfig;

public class ExpressAdConfig extends AcbPlacementConfig {
    private final String styleName = "SwitchStyle1";
    private AutoRefreshConfig refreshConfig;
    private CustomUiConfig customUi;
    private String switchAnimationStyle;
    private boolean needCompressImage;

    protected ExpressAdConfig(String adName, String uid, Map<String, ?> configMap) {
        super(adName, uid, configMap);
    }

    public static ExpressAdConfig create(String adName, String uid, Map<String, ?> configMap) {
        if (configMap == null || configMap.size() == 0) {
            return null;
        }
        return new ExpressAdConfig(adName, uid, configMap);
    }

    @Override
    protected PlacementConfig createPlacementConfig(String adName, Map<String, ?> placementConfigs) {
        // A 300 by 250 size is the fallback when the placement map gives no usable width or
        // height.
        return new ExpressAdConfig.ExpressAdSizeConfig(adName, placementConfigs, 300, 250);
    }

    @Override
    protected LoadConfig createLoadConfig(String adName, Map<String, ?> adInfoMap, PlacementConfig placementConfig) {
        return new PreemptionAdConfig(adInfoMap, adName, placementConfig);
    }

    AutoRefreshConfig getRefreshConfig() {
        return refreshConfig;
    }

    /**
     * Without auto refresh, a shown ad is kept for its full interval.
     */
    boolean isAutoSwitchDisabled() {
        // Relies on parseConfig having run, since refreshConfig is only assigned there.
        return !refreshConfig.isEnabled();
    }

    @Override
    protected void parseConfig(String adName, String placementName, Map<String, ?> configMap) {
        // The base parse runs first, and the lines below then read their own keys from the same
        // map.
        super.parseConfig(adName, placementName, configMap);
        // fromMap always builds a new config, so refreshConfig is non-null once this line has run.
        refreshConfig = AutoRefreshConfig.fromMap(MapUtils.getMap(configMap, "autoRefresh"));
        customUi = new CustomUiConfig(configMap);
        // "SwitchStyle1" is used when switchAnimationStyle is absent; needCompressImage defaults
        // to false.
        switchAnimationStyle = MapUtils.getString(configMap, "SwitchStyle1", new String[]{"switchAnimationStyle"});
        needCompressImage = MapUtils.getBoolean(configMap, false, new String[]{"needCompressImage"});
    }

    public CustomUiConfig getCustomUi() {
        return customUi;
    }

    String getSwitchStyle() {
        return switchAnimationStyle;
    }

    boolean needsCompressImage() {
        return needCompressImage;
    }

    /**
     * Chooses remote custom-UI URLs: a non-empty "default" URL wins and serves every screen size;
     * otherwise the small, normal and large URLs are kept, each possibly empty.
     */
    public static class CustomUiConfig {
        final ScreenSizeUrls urls;

        private CustomUiConfig(Map<String, ?> configMap) {
            String defaultUrl = MapUtils.getString(configMap, "", new String[]{"customUiRemoteUrl", "default"});
            if (!TextUtils.isEmpty(defaultUrl)) {
                urls = new ScreenSizeUrls(defaultUrl);
            } else {
                // In this branch ScreenSizeUrls has a null default, so a size whose URL is empty
                // resolves to null.
                urls = new ScreenSizeUrls(
                        MapUtils.getString(configMap, "", new String[]{"customUiRemoteUrl", "small"}),
                        MapUtils.getString(configMap, "", new String[]{"customUiRemoteUrl", "normal"}),
                        MapUtils.getString(configMap, "", new String[]{"customUiRemoteUrl", "large"})
                );
            }
        }

        public String resolveUrl(Context context) {
            return urls.resolveUrl(context);
        }
    }

    /**
     * Auto-refresh is off and the interval is 10 unless the map says otherwise; the interval is
     * taken as read, with no range check.
     */
    public static class AutoRefreshConfig {
        final boolean enabled;
        final int interval;
        private final boolean defaultEnabled = false;
        private final int defaultInterval = 10;

        private AutoRefreshConfig(Map<String, ?> configMap) {
            enabled = MapUtils.getBoolean(configMap, false, new String[]{"enable"});
            interval = MapUtils.getInt(configMap, 10, new String[]{"interval"});
        }

        static AutoRefreshConfig fromMap(Map<String, ?> configMap) {
            return new AutoRefreshConfig(configMap);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getInterval() {
            return interval;
        }
    }

    /**
     * Non-static, so each instance belongs to the ExpressAdConfig whose createLoadConfig built it;
     * it reads the "showPreemption" sub-map of the load map.
     */
    public class PreemptionAdConfig extends LoadConfig {

        private PreemptionConfig preemption;

        protected PreemptionAdConfig(Map<String, ?> configMap, String adName, PlacementConfig placementConfig) {
            super(configMap, adName, placementConfig);
            preemption = new PreemptionConfig(MapUtils.getMap(configMap, "showPreemption"));
        }

        public PreemptionConfig getPreemption() {
            return preemption;
        }

        @Override
        protected AdPlacement createAdUnitConfig(Map<String, ?> configMap, String unitId, PlacementConfig placementConfig) {
            // Ad units under this load config are built by the shared AdPlacementConfig factory.
            return AdPlacementConfig.create(configMap, unitId, placementConfig);
        }

        public class PreemptionConfig {
            private boolean enabled ;

            PreemptionConfig(Map<String, ?> configMap) {
                enabled = false;
                // Preemption stays off unless "enable" under showPreemption is true.
                enabled = MapUtils.getBoolean(configMap, false, new String[]{"enable"});
            }

            public boolean isEnabled() {
                return enabled;
            }
        }
    }

    public static class ExpressAdSizeConfig extends AcbPlacementConfig.PlacementConfig {
        private AdPlacementConfig.AdSizeInfo adSize;
        private AdPlacementConfig.FlashButtonInfo flashButton;

        public ExpressAdSizeConfig(String adName, Map<String, ?> placementConfigs, int defaultWidth, int defaultHeight) {
            super(adName, placementConfigs);
            Map<String, ?> sizeConfig = MapUtils.getMap(placementConfigs, "size");
            // A configured width or height replaces the default only when it is zero or more, so a
            // negative value keeps the default: width -1 with default 300 stays 300, while width
            // 320 becomes 320. Without a size map, both defaults stay.
            if (sizeConfig != null) {
                int configWidth = MapUtils.getInt(sizeConfig, defaultWidth, new String[]{"width"});
                if (configWidth >= 0) {
                    defaultWidth = configWidth;
                }
                int configHeight = MapUtils.getInt(sizeConfig, defaultHeight, new String[]{"height"});
                if (configHeight >= 0) {
                    defaultHeight = configHeight;
                }
            }
            adSize = new AdPlacementConfig.AdSizeInfo(defaultWidth, defaultHeight);
            Map<String, ?> flashButtonConfig = MapUtils.getMap(placementConfigs, "flashButton");
            // Flash button defaults are enabled, no bubble, animation count -1 and interval 1000,
            // with the int widened to long.
            flashButton = new AdPlacementConfig.FlashButtonInfo();
            flashButton.setEnabled(MapUtils.getBoolean(flashButtonConfig, true, new String[]{"enable"}));
            flashButton.setNeedBubble(MapUtils.getBoolean(flashButtonConfig, false, new String[]{"needBubble"}));
            flashButton.setAnimationCount(MapUtils.getInt(flashButtonConfig, -1, new String[]{"animationCount"}));
            flashButton.setAnimationInterval((long) MapUtils.getInt(flashButtonConfig, 1000, new String[]{"animationInterval"}));
        }

        @Override
        public AdPlacementConfig.AdSizeInfo getAdSize() {
            return this.adSize;
        }

        @Override
        public AdPlacementConfig.FlashButtonInfo getFlashButton() {
            return this.flashButton;
        }
    }
}
