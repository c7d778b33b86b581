package net.vallara.ads.interstitialad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import net.vallara.AcbAdsProvider;
import net.vallara.AcbUserConfig;
import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.FullAdActivity;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.JsonStreamParser;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialActivity;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeUiStyle;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.goldeneye.config.AcbConfig;
import net.vallara.uniform.HSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class InterstitialAdManagerTest {

    /**
     * Gathers the load results and the display events; ads accumulates across every onAdReceived
     * call, and error stays null on success.
     */
    static class Result implements InterstitialAdRequest.AdListener, AcbInterstitialAd.AdInteractionListener {
        final List<AcbInterstitialAd> ads = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        boolean finished;
        AdError2 error;

        @Override
        public void onAdReceived(InterstitialAdRequest request, List<AcbInterstitialAd> list) {
            ads.addAll(list);
        }

        @Override
        public void onAdFinished(InterstitialAdRequest request, AdError2 error) {
            finished = true;
            this.error = error;
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onAdDisplayFailed(AdError2 error) {
            events.add("failed");
        }

        @Override
        public void onAdDisplayed() {
            events.add("displayed");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    }

    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
    }

    private static Result load(String placement) {
        Result result = new Result();
        InterstitialAdManager.createRequest(placement).loadAds(1, result);
        // Runs only the main-looper tasks already pending; unlike the express tests, it does not
        // move the clock.
        idle();
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric only records started activities; this pops the next recorded intent, checks its
     * class and builds that activity from it. With nothing started, the intent is null and this
     * throws.
     */
    private static <T extends Activity> ActivityController<T> nextScreen(Class<T> type) {
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(type, shown).setup();
    }

    @Test
    public void facebookInterstitialLoadsShowsThroughTheQuietScreenAndReports() {
        final List<String> reported = new ArrayList<>();
        // Records every reported event name, marked " show" when its params carry a "show" key.
        AcbUserConfig.getInstance().setFirebaseLogger(new AcbUserConfig.FirebaseLogger() {
            @Override
            public void logFirebaseEvent(String name, Bundle params) {
                reported.add(name + (params.containsKey("show") ? " show" : ""));
            }
        });
        InterstitialAdManager.getInstance().activatePlacements("GameWon0");
        idle();
        Result result = load("GameWon0");
        assertTrue(result.finished);
        assertNull(result.error);
        AcbInterstitialAd ad = result.ads.get(0);
        ad.setAdInteractionListener(result);

        // A quiet show starts BackgroundActivity first, which finishes itself at once, and then
        // the Facebook screen; the two nextScreen calls check that order.
        ad.showQuietly();
        ActivityController<BackgroundActivity> quiet = nextScreen(BackgroundActivity.class);
        assertTrue(quiet.get().isFinishing());
        ActivityController<AudienceNetworkActivity> screen = nextScreen(AudienceNetworkActivity.class);
        // Finishing alone does not report a close; the lifecycle is driven to destroy, and the
        // looper idled, before "closed" is expected.
        screen.get().finish();
        screen.pause().stop().destroy();
        idle();

        assertEquals(Arrays.asList("displayed", "closed"), result.events);
        // Exactly one impression is reported, and it carries the "show" key.
        assertEquals(Arrays.asList("AcbAds_Info_Impression show"), reported);
    }

    @Test
    public void facebookNativeAdShowsAsInterstitial() {
        RemoteConfig.setConfig(new AcbConfig(JsonStreamParser.readJsonMap(new ByteArrayInputStream(
                ("{\"interstitialAds\": {\"N\": {\"groups\": [{\"ads\": [{\"vendor\": \"FacebookNative\","
                        + " \"ids\": [\"1_1\"]}]}]}}}").getBytes(StandardCharsets.UTF_8)), new Inflater())));
        Result result = load("N");
        NativeInterstitialAd ad = (NativeInterstitialAd) result.ads.get(0);
        ad.setAdInteractionListener(result);

        ad.show();
        ActivityController<FullAdActivity> screen = nextScreen(FullAdActivity.class);
        assertTrue(((TextView) screen.get().findViewById(R.id.ad_title)).getText().length() > 0);
        screen.get().findViewById(R.id.close_btn).performClick();
        screen.pause().stop().destroy();

        assertEquals(Arrays.asList("displayed", "closed"), result.events);
    }

    @Test
    public void facebookBannerShowsAsExpressInterstitial() {
        Map<String, Object> unitMap = new HashMap<>();
        unitMap.put("vendor", "FacebookBanner");
        unitMap.put("ids", Arrays.asList("1_1"));
        // The adapter is built straight from a unit map rather than through the manager, to get a
        // loaded banner to wrap.
        AdVendorAdapter adapter = AdVendorAdapter.create(RuntimeEnvironment.getApplication(), AdPlacementConfig.create(
                unitMap, "E", new AcbPlacementConfig.PlacementConfig("interstitialad", unitMap)));
        final List<AcbAd> loaded = new ArrayList<>();
        adapter.setLoadListener(new AdVendorAdapter.LoadListener() {
            @Override
            public void onLoadFinished(AdVendorAdapter a, List<AcbAd> ads, AdError2 error) {
                loaded.addAll(ads);
            }
        });
        adapter.load();
        idle();
        BaseBannerAd banner = (BaseBannerAd) loaded.get(0);
        ExpressInterstitialAd ad = new ExpressInterstitialAd(banner.getVendorConfig(), banner);
        Result result = new Result();
        ad.setAdInteractionListener(result);

        ad.show();
        ActivityController<ExpressInterstitialActivity> screen = nextScreen(ExpressInterstitialActivity.class);
        ViewGroup content = screen.get().findViewById(R.id.content_view);
        assertEquals(1, content.getChildCount());
        screen.get().findViewById(R.id.close_btn).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        assertEquals(Arrays.asList("displayed", "closed"), result.events);
        // Closing the express interstitial releases the banner it wrapped.
        assertTrue(banner.isReleased());
    }

    @Test
    public void nativeUiStylesAreFoundByPlacementAndName() {
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        NativeUiStyle dark = new NativeUiStyle();
        NativeUiStyle plain = new NativeUiStyle();
        manager.registerNativeUi("GameWon0", "Dark", dark);
        manager.registerNativeUi("default", "default", plain);

        // Lookup ignores the case of both placement and name; a placement with no entry falls back
        // to the "default"/"default" style.
        assertEquals(dark, manager.findNativeUi("gamewon0", "DARK"));
        assertEquals(plain, manager.findNativeUi("Unknown", "Dark"));
    }
}
