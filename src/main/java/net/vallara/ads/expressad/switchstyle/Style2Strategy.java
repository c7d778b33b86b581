package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * The next ad slides in from the right and pushes the current one out to the left.
 */
public class Style2Strategy extends SwitchStrategy {
    @Override
    public void apply(ExpressAdView expressAdView, View currentView, View nextView, Runnable done) {
        // Both views move by the ad view's width: at 1080 px the next starts at 1080 and the
        // current ends at -1080.
        int width = expressAdView.getWidth();
        if (currentView != null) {
            currentView.animate().translationX(-width).setDuration(DURATION_MS);
        }
        nextView.setTranslationX(width);
        nextView.animate().translationX(0f).setDuration(DURATION_MS).setListener(finish(expressAdView, currentView, done));
    }
}
