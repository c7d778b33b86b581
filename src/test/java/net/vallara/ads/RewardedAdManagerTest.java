package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adadapter.FacebookRewardedVideoAdapter.FacebookRewardedVideoAdWrapper;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.JsonStreamParser;
import net.vallara.ads.rewarded.RewardedAdManager;
import net.vallara.ads.rewarded.RewardedVideoRequest;
import net.vallara.goldeneye.config.AcbConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class RewardedAdManagerTest {

    /**
     * Records what a request reports: the ads received, whether onAdFinished ran, and its error,
     * which stays null on success.
     */
    static class Result implements RewardedVideoRequest.RequestListener {
        final List<RewardedAd> ads = new ArrayList<>();
        boolean finished;
        AdError2 error;

        @Override
        public void onAdReceived(RewardedVideoRequest request, List<RewardedAd> rewardedAds) {
            ads.addAll(rewardedAds);
        }

        @Override
        public void onAdFinished(RewardedVideoRequest request, AdError2 error) {
            finished = true;
            this.error = error;
        }
    }

    /** The platform creates the manifest's providers before the application starts. */
    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
    }

    /**
     * Uses the higherCPM strategy when none is given.
     */
    private static void useRewardedAds(String json) {
        useRewardedAds("higherCPM", json);
    }

    private static void useRewardedAds(String strategy, String json) {
        useConfig("{\"rewardedAds\": {\"R\": " + placement(strategy, json) + "}}");
    }

    /**
     * One placement with app preload and a single group (delay -1, concurrency 2) around the given
     * ad units. For example, placement("higherCPM", "{...}") gives "{\"preload\": ...,
     * \"strategy\": \"higherCPM\", \"groups\": [{... \"ads\": [{...}]}]}".
     */
    private static String placement(String strategy, String json) {
        return "{\"preload\": {\"strategy\": \"app\"}, \"strategy\": \"" + strategy + "\", \"groups\": ["
                + "{\"delay\": -1, \"concurrency\": 2, \"ads\": [" + json + "]}]}";
    }

    /**
     * Replaces the remote config, so later activations and requests read these placements.
     */
    private static void useConfig(String config) {
        RemoteConfig.setConfig(new AcbConfig(JsonStreamParser.readJsonMap(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), new Inflater())));
    }

    /**
     * Asks for one ad. An ad already preloaded is handed out before loadAds returns; otherwise the
     * test must idle the main looper first.
     */
    private static Result request(String placement) {
        Result result = new Result();
        RewardedAdManager.createRequest(placement).loadAds(1, result);
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activatedPlacementPreloadsAndHandsOutFacebookAd() {
        // Reward0 is read from the app's own config.
        RewardedAdManager.getInstance().activatePlacements("Reward0");
        idle();

        Result result = request("Reward0");

        assertTrue(result.finished);
        assertNull(result.error);
        assertEquals(1, result.ads.size());
        assertTrue(result.ads.get(0) instanceof FacebookRewardedVideoAdWrapper);
    }

    @Test
    public void shownAdReportsDisplayRewardAndClose() {
        RewardedAdManager.getInstance().activatePlacements("Reward0");
        idle();
        RewardedAd ad = request("Reward0").ads.get(0);
        final List<String> events = new ArrayList<>();
        ad.setRewardedAdListener(new RewardedAd.RewardedAdListener() {
            @Override
            public void onAdDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onRewarded() {
                events.add("rewarded");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });

        // show starts AudienceNetworkActivity; running that screen through setup, finish and
        // destroy drives the listener calls.
        ad.show();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AudienceNetworkActivity> screen = Robolectric.buildActivity(AudienceNetworkActivity.class, shown).setup();
        screen.get().finish();
        screen.pause().stop().destroy();

        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), events);
        // An ad is spent once shown and closed, so it reports expired.
        assertTrue(ad.isExpired());
    }

    @Test
    public void placementWithoutConfigAdapterOrFillEndsInError() {
        useConfig("{\"rewardedAds\": {\"R\": " + placement("higherCPM", "{\"vendor\": \"Nonexistent\", \"ids\": [\"1_1\"]}")
                + ", \"F\": " + placement("higherCPM", "{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"unknown\"]}") + "}}");

        // All three requests are made before a single idle. An unknown placement must finish with
        // code 0, an unknown vendor with code 11 and no ads, and an unknown id with a "No fill"
        // message.
        Result noConfig = request("Unknown");
        Result noAdapter = request("R");
        Result noFill = request("F");
        idle();

        assertTrue(noConfig.finished);
        assertEquals(0, noConfig.error.getCode());
        assertTrue(noAdapter.finished);
        assertEquals(11, noAdapter.error.getCode());
        assertTrue(noAdapter.ads.isEmpty());
        assertTrue(noFill.finished);
        assertTrue(noFill.error.getMessage().contains("No fill"));
    }

    @Test
    public void higherCpmUnitWins() {
        // The cpm 5 unit is listed second but must still win under higherCPM.
        useRewardedAds("{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"1_1\"], \"cpm\": 1},"
                + "{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"1_2\"], \"cpm\": 5}");
        RewardedAdManager.getInstance().activatePlacements("R");
        idle();

        Result result = request("R");

        assertEquals(1, result.ads.size());
        assertEquals(5f, result.ads.get(0).getCpm(), 0f);
    }

    @Test
    public void preemptionStopsOnceTopCpmAdLoads() {
        // The cpm 5 unit comes first here; both requests must be served at cpm 5, the second one
        // only after the idle.
        useRewardedAds("preemption", "{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"1_1\"], \"cpm\": 5},"
                + "{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"1_2\"], \"cpm\": 1}");
        RewardedAdManager.getInstance().activatePlacements("R");
        idle();

        Result first = request("R");
        Result second = request("R");
        idle();

        assertEquals(5f, first.ads.get(0).getCpm(), 0f);
        assertEquals(1, second.ads.size());
        assertEquals(5f, second.ads.get(0).getCpm(), 0f);
    }

    @Test
    public void expiredAdIsNotHandedOut() {
        useRewardedAds("{\"vendor\": \"FacebookRewardedVideo\", \"ids\": [\"1_1\"], \"cpm\": 1, \"expireTime\": 60}");
        RewardedAdManager.getInstance().activatePlacements("R");
        idle();
        // Sixty-one seconds passes the unit's expireTime of 60, so the preloaded ad is expired
        // before the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // The expired ad is not handed out, so nothing arrives before idling.
        Result result = request("R");
        assertTrue(result.ads.isEmpty());
        // Idling loads a fresh ad, which then arrives unexpired with no error.
        idle();

        assertEquals(1, result.ads.size());
        assertFalse(result.ads.get(0).isExpired());
        assertNull(result.error);
    }
}
