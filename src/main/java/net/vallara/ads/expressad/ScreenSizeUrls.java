/*
 * Chooses one of three URLs from the device's screen width class, falling back to a single default
 * URL when the size-specific one is empty. The width class is computed once per process from the
 * first Context passed in and is shared by every instance through a static field.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ScreenSizeUrls {

    private String defaultUrl;
    /**
     * Empty when built with a default URL only, so every lookup then falls back to defaultUrl.
     */
    private Map<ScreenSize, String> urlsBySize = new HashMap<>();

    private static ScreenSize cachedScreenSize = null;

    ScreenSizeUrls(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    ScreenSizeUrls(String smallUrl, String normalUrl, String largeUrl) {
        urlsBySize.put(ScreenSize.SMALL, smallUrl);
        urlsBySize.put(ScreenSize.NORMAL, normalUrl);
        urlsBySize.put(ScreenSize.LARGE, largeUrl);
    }

    private enum ScreenSize {
        SMALL, NORMAL, LARGE
    }

    private ScreenSize currentScreenSize(Context context) {
        // Cached statically on first use, so later configuration changes such as rotation do not
        // update it.
        if (cachedScreenSize == null) {
            int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
            if (screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {   // Contains screen size info.
                // Bands by width in dp: up to 340 is SMALL, 341 to 380 NORMAL, anything wider
                // LARGE; e.g. 360 dp is NORMAL and 411 dp is LARGE.
                if (screenWidthDp <= 340) {
                    cachedScreenSize = ScreenSize.SMALL;
                } else if (screenWidthDp <= 380) {
                    cachedScreenSize = ScreenSize.NORMAL;
                } else {
                    cachedScreenSize = ScreenSize.LARGE;
                }
            } else {
                // An undefined width is treated as NORMAL.
                cachedScreenSize = ScreenSize.NORMAL;
            }
        }
        return cachedScreenSize;
    }

    String resolveUrl(Context context) {
        String resultUrl = urlsBySize.get(currentScreenSize(context));
        // A null or empty size URL falls back to defaultUrl, which is itself null when the
        // three-URL constructor was used.
        if (TextUtils.isEmpty(resultUrl)) {
            resultUrl = defaultUrl;
        }
        return resultUrl;
    }
}
