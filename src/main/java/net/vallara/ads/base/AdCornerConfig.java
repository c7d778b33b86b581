package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.common.util.MapUtils;

/**
 * When a native ad shows the "Ad" corner mark: by the ad's own rule (POLICY), always (ALLSHOW) or
 * never (NONE); read from a unit's "corner" {"showMode"}.
 */
public class AdCornerConfig {
    public enum ShowMode {
        POLICY,
        ALLSHOW,
        NONE
    }

    private final ShowMode showMode;

    AdCornerConfig(Map<String, ?> cornerMap) {
        ShowMode mode;
        try {
            // valueOf is case-sensitive, so "policy" or any unknown name falls back to POLICY.
            mode = ShowMode.valueOf(MapUtils.getString(cornerMap, "POLICY", "showMode"));
        } catch (IllegalArgumentException e) {
            mode = ShowMode.POLICY;
        }
        showMode = mode;
    }

    public ShowMode getShowMode() {
        return showMode;
    }
}
