/*
 * Lists the view-switching styles, each bound to a strategy object that apply delegates to.
 * fromValue turns a config value into a style: a String is matched by name ignoring case or else
 * parsed as an ordinal, and an Integer is used as an ordinal. Null, any other type, or a value
 * that cannot be parsed or is out of range gives SwitchStyle1.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.expressad.ExpressAdView;

public enum SwitchStyle {
    SwitchStyle1(new Style1Strategy()),
    SwitchStyle2(new Style2Strategy());



    private SwitchStrategy strategy;

    private static final SwitchStyle DEFAULT_STYLE = SwitchStyle1;

    SwitchStyle(SwitchStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * A cached copy of the constants. An out-of-range index throws here, and fromValue catches
     * that.
     */
    private static SwitchStyle[] VALUES = values();

    private static SwitchStyle fromOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    public static SwitchStyle fromValue(Object value) {
        if (value == null) {
            return DEFAULT_STYLE;
        }
        if (value instanceof String) {
            String style = (String) value;
            for (SwitchStyle result : SwitchStyle.values()) {
                // Names are tried first. "switchstyle2" gives SwitchStyle2, while "1" matches no
                // name and parses to ordinal 1, which is also SwitchStyle2. "5" is out of range
                // and gives the default.
                if (style.equalsIgnoreCase(result.name())) {
                    return result;
                }
            }
            try {
                return fromOrdinal(Integer.parseInt(style));
            } catch (Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignore) {
                    // ignore
                }
                return DEFAULT_STYLE;
            }
        } else if (value instanceof Integer) {
            // Negative values such as -1 are also out of range and give the default.
            Integer intValue = (Integer) value;
            try {
                return fromOrdinal(intValue);
            } catch (Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignore) {
                    // ignore
                }
                return DEFAULT_STYLE;
            }
        } else {
            return DEFAULT_STYLE;
        }
    }

    /**
     * Passes every argument unchanged to the style's strategy.
     */
    public void apply(ExpressAdView expressAdView, View currentView, final View nextView, final Runnable runnable) {
        strategy.apply(expressAdView, currentView, nextView, runnable);
    }

}
