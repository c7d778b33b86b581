package solitaire;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * The banner of express placement "Banner0", at the bottom of the game screen.
 */
public class BannerAd {
    static final String PLACEMENT = "Banner0";

    private static BannerAd instance;

    private ExpressAdView adView;
    private AppActivity host;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized BannerAd sharedInstance() {
        if (instance == null) {
            instance = new BannerAd();
        }
        return instance;
    }

    public void showBannerAd() {
        NativeAPI.sharedInstance().onGameScreen(screen -> {
            // The first call, or a call on a new screen, builds a view; otherwise the existing
            // view is only shown again.
            if (host != screen) {
                host = screen;
                // the banner of an earlier screen is ended, so that nothing keeps it
                if (adView != null) {
                    adView.destroy();
                }
                adView = new ExpressAdView(screen, PLACEMENT);
                // an ad is switched in each time the banner comes on screen
                adView.setAutoSwitchAd(2);
                // a banner's 50dp, so that the view is on screen before its first ad
                int height = Math.round(50 * screen.getResources().getDisplayMetrics().density);
                // Full width, pinned to the bottom. At density 2.75, 50 × 2.75 = 137.5 rounds to
                // 138 px.
                screen.getGameLayout().addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
            }
            adView.setVisibility(View.VISIBLE);
        });
    }

    public void hideBannerAd() {
        NativeAPI.sharedInstance().onGameScreen(screen -> {
            // Before any banner has been shown there is nothing to hide.
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        });
    }
}
