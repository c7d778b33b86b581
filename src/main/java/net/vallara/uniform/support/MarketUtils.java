package net.vallara.uniform.support;

import com.tormerio.commons.config.ConfigManager;

/**
 * The store the app was published in, as the config names it; Google Play unless set.
 */
public class MarketUtils {

    public static String getCurrentMarket() {
        // "GP" is returned when libCommons > Market > 3rdChannel is unset.
        return ConfigManager.getInstance().optString("GP", new String[]{"libCommons", "Market", "3rdChannel"});
    }
}
