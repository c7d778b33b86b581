package net.vallara.ads.expressad.switchstyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * How an express ad view moves from the view it shows to the next one: the next view is animated
 * in, then the current one is taken out of the ad view and done runs.
 */
public abstract class SwitchStrategy {
    /**
     * Both switch styles animate over this time.
     */
    static final long DURATION_MS = 400;

    public abstract void apply(ExpressAdView expressAdView, View currentView, View nextView, Runnable done);

    /**
     * The listener sits on the next view's animation, which the ad view clears once that view is
     * replaced in its turn.
     */
    static Animator.AnimatorListener finish(final ExpressAdView expressAdView, final View currentView, final Runnable done) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With no current view, only done runs; removal comes before done.
                if (currentView != null) {
                    expressAdView.removeView(currentView);
                }
                done.run();
            }
        };
    }
}
