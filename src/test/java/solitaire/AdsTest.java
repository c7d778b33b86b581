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
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkActivity;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.trident.inner.TridentProvider;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's ads, filled by the Audience Network stand-in from the shipped placements.
 */
@RunWith(AppRunner.class)
public class AdsTest {

    /**
     * This is the exact JS line the game is sent. The third argument is always empty, and
     * full-screen events pass an empty placement.
     */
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
        // Finish, then pause, stop and destroy, as a user closing the ad would cause. idle() lets
        // the close callbacks reach the game.
        ad.get().finish();
        ad.pause().stop().destroy();
        idle();
    }

    @Test
    public void rewardedVideoRewardsTheGame() throws Exception {
        open();
        CCNativeAPIProxy.showRewardedVideo();
        // Showing before any load fails, and the failure still names Reward0.
        assertTrue(js().contains(event("onRewardedVideoFailed", "Reward0")));

        CCNativeAPIProxy.loadRewardVideo("Reward0");
        // Loading completes asynchronously, hence the await.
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
        // The request is reported before the ad activity is shown.
        assertTrue(js().contains(event("onFullScreenRequest", "")));
        watchAndClose();
        assertTrue(js().contains(event("onFullScreenAdDisplayed", "")));
        // The closed event needs a further 100 ms of looper time after the ad is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(js().contains(event("onFullScreenAdClosed", "")));
    }

    /** The extra JSON of each ad event Trident's provider received, by event name. */
    private static Map<String, String> tridentEvents() {
        Map<String, String> events = new HashMap<>();
        // Column 0 is the event name and column 3 its extra JSON. A later row with the same name
        // replaces an earlier one in the map.
        try (Cursor rows = app().getContentResolver().query(TridentProvider.getAsyncTarget(app()), null, null, null, null)) {
            while (rows.moveToNext()) {
                events.put(rows.getString(0), rows.getString(3));
            }
        }
        return events;
    }

    @Test
    public void interstitialShowAndClickReachTrident() throws Exception {
        open();
        CCNativeAPIProxy.playFullScreenAd("GameWon0", "true");
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity ad = Robolectric.buildActivity(AudienceNetworkActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // the call to action under the ad's title, body and image
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();

        await(() -> tridentEvents().keySet().containsAll(List.of("ad_show", "ad_click")));
        // The show and the click must both carry the same interstitial fields.
        for (String extra : tridentEvents().values()) {
            JSONObject event = new JSONObject(extra);
            assertEquals("interstitialad", event.getString("ad_type"));
            assertTrue(event.getString("ad_vendor").startsWith("FacebookInterstitial"));
            assertEquals("GameWon0", event.getString("ad_placement_name"));
            assertEquals("100000000000001_200000000000002", event.getString("ad_unit_id"));
        }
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
        // The ad view is added as the last child of the game layout.
        View ad = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(ad instanceof AcbNativeAdContainerView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The frame x=10, y=20, width 300 becomes topMargin 20 and width 300.
        assertEquals(20, ((FrameLayout.LayoutParams) ad.getLayoutParams()).topMargin);
        assertEquals(300, ad.getLayoutParams().width);

        CCNativeAPIProxy.setNativeAdPlacementVisible("NewGameCard0", "0");
        idle();
        // Hiding sets GONE and keeps the view in the layout.
        assertEquals(View.GONE, ad.getVisibility());
    }

    /** The texts a view shows, its children's included. */
    private static String shownText(View view) {
        // This walks the tree depth first, putting each child's text on a new line.
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append('\n').append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void bannerShowsAtTheBottomOfTheGame() throws Exception {
        AppActivity screen = open();
        CCNativeAPIProxy.showExpressAd("Banner0");
        idle();
        ViewGroup layout = screen.getGameLayout();
        View banner = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("net.vallara.ads.expressad.ExpressAdView", banner.getClass().getName());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // the served ad of the shipped unit
        await(() -> shownText(banner).contains("100000000000001_200000000000006"));
        CCNativeAPIProxy.hideExpressAd("Banner0");
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
