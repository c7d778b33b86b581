package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.Game.app;
import static solitaire.Game.await;
import static solitaire.Game.idle;
import static solitaire.Game.js;
import static solitaire.Game.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The game's ads, filled by the Audience Network stand-in from the shipped placements.
 */
@RunWith(AppRunner.class)
public class AdsTest {

    private static String event(String name, String placement) {
        return "require('NativeAPI').onPlatformEvent(\"" + name + "\", \"" + placement + "\", \"\")";
    }

    /**
     * Shows the full-screen ad the stand-in started and closes it as the user does.
     */
    private static void watchAndClose() throws Exception {
        Intent shown = shadowOf(app()).getNextStartedActivity();
        ActivityController<? extends Activity> ad = Robolectric.buildActivity(
                Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        idle();
    }

    @Test
    public void rewardedVideoRewardsTheGame() throws Exception {
        open();
        CCNativeAPIProxy.showRewardedVideo();
        assertTrue(js().contains(event("onRewardedVideoFailed", "Reward0")));

        CCNativeAPIProxy.loadRewardVideo("Reward0");
        await(() -> js().contains(event("onRewardedVideoLoaded", "Reward0")));
        CCNativeAPIProxy.showRewardedVideo();
        idle();
        watchAndClose();
        assertTrue(js().contains(event("onRewardedVideoRewarded", "Reward0")));
        assertTrue(js().contains(event("onRewardedVideoClosed", "Reward0")));
    }

    @Test
    public void fullScreenAdTellsTheGameItsSteps() throws Exception {
        open();
        CCNativeAPIProxy.playFullScreenAd("GameWon0", "true");
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(js().contains(event("onFullScreenRequest", "")));
        watchAndClose();
        assertTrue(js().contains(event("onFullScreenAdDisplayed", "")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(js().contains(event("onFullScreenAdClosed", "")));
    }

    @Test
    public void nativeAdIsLaidOverTheGame() throws Exception {
        AppActivity screen = open();
        // the placement was activated, and so loaded, as the app started
        await(() -> CCNativeAPIProxy.loadNativeAdForPlacementIfNeeded("NewGameCard0"));
        CCNativeAPIProxy.setNativeAdPlacementFrameWithAnimated("NewGameCard0", "{\"x\":10,\"y\":20,\"width\":300,\"height\":120}", "1");
        CCNativeAPIProxy.setNativeAdPlacementVisible("NewGameCard0", "1");
        idle();
        ViewGroup layout = screen.getGameLayout();
        View ad = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(ad instanceof AcbNativeAdContainerView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(20, ((FrameLayout.LayoutParams) ad.getLayoutParams()).topMargin);
        assertEquals(300, ad.getLayoutParams().width);

        CCNativeAPIProxy.setNativeAdPlacementVisible("NewGameCard0", "0");
        idle();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void bannerShowsAtTheBottomOfTheGame() {
        AppActivity screen = open();
        CCNativeAPIProxy.showExpressAd("Banner0");
        idle();
        ViewGroup layout = screen.getGameLayout();
        View banner = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("net.vallara.ads.expressad.ExpressAdView", banner.getClass().getName());
        assertEquals(View.VISIBLE, banner.getVisibility());
        CCNativeAPIProxy.hideExpressAd("Banner0");
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
