package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * The next ad fades in over the current one.
 */
public class Style1Strategy extends SwitchStrategy {
    @Override
    public void apply(ExpressAdView expressAdView, View currentView, View nextView, Runnable done) {
        // The next view starts fully transparent over the current one, which stays until the fade
        // ends.
        nextView.setAlpha(0f);
        nextView.animate().alpha(1f).setDuration(DURATION_MS).setListener(finish(expressAdView, currentView, done));
    }
}
