package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.R;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.JsonStreamParser;
import net.vallara.ads.expressad.remoteui.ThemeManager;
import net.vallara.ads.expressad.remoteui.ThemeServer;
import net.vallara.goldeneye.config.AcbConfig;
import net.vallara.uniform.HSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class ExpressAdViewTest {

    /**
     * Collects callbacks from both listener roles in one list, so the tests check the order of
     * prepare events and display events together.
     */
    static class Prepared implements ExpressAdView.PrepareListener, ExpressAdView.ExpressAdViewListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdReady(ExpressAdView expressView, float cpm) {
            events.add("ready");
        }

        @Override
        public void onPrepareAdFailed(ExpressAdView expressView, AdError2 err) {
            events.add("failed");
        }

        @Override
        public void onAdClicked(ExpressAdView expressView) {
            events.add("clicked");
        }

        @Override
        public void onAdShown(ExpressAdView expressView) {
            events.add("shown");
        }
    }

    private ActivityController<Activity> screen;
    private Activity activity;

    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
    }

    /**
     * Moves the main looper clock ahead one second, so delayed posts due within that second run
     * too, not just the ones already pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The listener is set before prepareAd so that the first ad's "ready" and "shown" are both
     * recorded.
     */
    private ExpressAdView showIn(String placement, Prepared prepared) {
        ExpressAdView view = new ExpressAdView(activity, placement);
        view.setExpressAdViewListener(prepared);
        activity.setContentView(view);
        view.setAutoSwitchAd(2);
        view.prepareAd(prepared);
        idle();
        return view;
    }

    /**
     * The ad is the first child of the view's last child; a last child that is not a ViewGroup
     * throws ClassCastException here.
     */
    private static View adView(ExpressAdView view) {
        return ((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Replaces the whole remote config with one "expressAds" section; placement must be a JSON
     * member such as "S": {...}, with its quotes escaped.
     */
    private static void useExpressAds(String placement) {
        RemoteConfig.setConfig(new AcbConfig(JsonStreamParser.readJsonMap(new ByteArrayInputStream(
                ("{\"expressAds\": {" + placement + "}}").getBytes(StandardCharsets.UTF_8)), new Inflater())));
    }

    @Test
    public void bannerShowsThenPreparesTheNextAd() {
        // "Banner0" comes from the app's own config, unlike the later tests, which set their
        // placements with useExpressAds.
        ExpressAdManager.getInstance().activePlacements("Banner0");
        idle();
        Prepared prepared = new Prepared();
        ExpressAdView view = showIn("Banner0", prepared);
        assertTrue(adView(view) instanceof com.facebook.ads.AdView);
        assertTrue(adView(view).isShown());

        view.prepareAd(prepared);
        idle();

        // The second prepareAd reports a further "ready" but no second "shown".
        assertEquals(List.of("ready", "shown", "ready"), prepared.events);
    }

    @Test
    public void bannerSwitchesItsAdEachTimeItsScreenComesBack() {
        useExpressAds("\"S\": {\"autoRefresh\": {\"enable\": true}, \"groups\": [{\"ads\": [{\"vendor\": \"FacebookBanner\", \"ids\": [\"1_1\"]}]}]}");
        Prepared prepared = new Prepared();
        showIn("S", prepared);

        // A pause followed by a resume counts as the screen coming back; the expected list has a
        // second "shown" with no new "ready".
        screen.pause();
        idle();
        screen.resume();
        idle();

        assertEquals(List.of("ready", "shown", "shown"), prepared.events);
    }

    @Test
    public void nativeAdShowsInTheExpressLayout() {
        useExpressAds("\"N\": {\"groups\": [{\"ads\": [{\"vendor\": \"FacebookNative\", \"ids\": [\"1_1\"]}]}]}");
        Prepared prepared = new Prepared();
        ExpressAdView view = showIn("N", prepared);

        View ad = adView(view);
        TextView title = ad.findViewById(R.id.ad_title);
        TextView action = ad.findViewById(R.id.ad_call_to_action);
        assertEquals(List.of("ready", "shown"), prepared.events);
        assertTrue(title.getText().length() > 0);
        assertTrue(action.getText().length() > 0);
        action.performClick();
        assertEquals(List.of("ready", "shown", "clicked"), prepared.events);
    }

    @Test
    public void nativeAdShowsInTheRemoteTheme() throws Exception {
        HttpServer server = ThemeServer.serve("{\"widget\": \"LinearLayout\", \"views\": [{\"widget\": \"TextView\", \"properties\": "
                + "[{\"name\": \"nickName\", \"value\": \"title\"}, {\"name\": \"textColor\", \"value\": \"#FF0000\"}]}]}");
        ExpressAdView view;
        try {
            useExpressAds("\"T\": {\"customUiRemoteUrl\": {\"default\": \"" + ThemeServer.url(server) + "\"}, "
                    + "\"groups\": [{\"ads\": [{\"vendor\": \"FacebookNative\", \"ids\": [\"1_1\"]}]}]}");
            ExpressAdManager.getInstance().activePlacements("T");
            view = new ExpressAdView(activity, "T");
            // Polls for up to 600 × 50 ms = 30 s until the theme is usable; the sleep lets the
            // download run off the main thread, and idle delivers what it posts back.
            for (int i = 0; i < 600 && ThemeManager.getInstance().createThemeView(activity, "T", "", null, null) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            activity.setContentView(view);
            view.setAutoSwitchAd(2);
            view.prepareAd(new Prepared());
            idle();
        } finally {
            server.stop(0);
        }

        TextView title = firstText(adView(view));
        // Color.RED is the "#FF0000" textColor given in the served theme.
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertTrue(title.getText().length() > 0);
    }

    /**
     * Depth-first search in child order; returns the view itself if it is a TextView, and null
     * when there is none.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
