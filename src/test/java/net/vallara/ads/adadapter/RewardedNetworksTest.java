package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.bidding.FBAdBidRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedAd;
import net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter.ApplovinRewardedVideoAd;
import net.vallara.ads.adadapter.FacebookbidRewardedVideoAdapter.FacebookbidRewardedVideoAd;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.ads.rewarded.RewardedAdManager;
import net.vallara.ads.rewarded.RewardedVideoRequest;
import net.vallara.goldeneye.config.AcbConfig;
import net.vallara.uniform.HSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import solitaire.AppRunner;

/**
 * Rewarded placements served by AppLovin, AdMob and a Facebook bid, loaded and shown as the app does.
 */
@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class RewardedNetworksTest {

    /**
     * Unlike other request listeners, this one keeps no finished flag; error stays null unless the
     * request fails.
     */
    static class Result implements RewardedVideoRequest.RequestListener {
        final List<RewardedAd> ads = new ArrayList<>();
        AdError2 error;

        @Override
        public void onAdReceived(RewardedVideoRequest request, List<RewardedAd> rewardedAds) {
            ads.addAll(rewardedAds);
        }

        @Override
        public void onAdFinished(RewardedVideoRequest request, AdError2 error) {
            this.error = error;
        }
    }

    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
    }

    /** Runs the ads library's worker and main threads until both have nothing left to do. */
    private static void idle() {
        // Five alternating passes, since work run on either looper may post to the other. A chain
        // of more than five hand-offs would be left pending.
        for (int i = 0; i < 5; i++) {
            shadowOf(ThreadManager.getInstance().getWorkHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The adapter the app builds for one unit of a network. */
    private static AdVendorAdapter unitAdapter(String vendor, String id) {
        // The same shape a config unit has: a vendor and a list holding one id.
        Map<String, Object> unitMap = new HashMap<>();
        unitMap.put("vendor", vendor);
        unitMap.put("ids", Arrays.asList(id));
        AdPlacement unit = AdPlacementConfig.create(unitMap, "Unit", new AcbPlacementConfig.PlacementConfig("unit", unitMap));
        return AdVendorAdapter.create(RuntimeEnvironment.getApplication(), unit);
    }

    /** A Facebook bidding unit's adapter, holding the bid it was given. */
    private static AdVendorAdapter bidUnitAdapter(String vendor, String id) {
        AdVendorAdapter adapter = unitAdapter(vendor, id);
        ((AdBidder) adapter).requestBid();
        // The bid must be answered before load, so both loopers run here.
        idle();
        return adapter;
    }

    /** Loads one unit straight through its network's adapter: the error it ends in. */
    static AdError2 loadUnitError(String vendor, String id) {
        final List<AdError2> errors = new ArrayList<>();
        AdVendorAdapter adapter = unitAdapter(vendor, id);
        adapter.setLoadListener((loader, loaded, error) -> errors.add(error));
        adapter.load();
        idle();
        // The adapter must report exactly one load result.
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    private static Result load(String placement) {
        Result result = new Result();
        RewardedAdManager.createRequest(placement).loadAds(1, result);
        idle();
        return result;
    }

    /** Shows the ad, closes the network's full-screen dialog and lists the events the app heard. */
    private static List<String> showAndClose(RewardedAd ad) {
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
        ad.show();
        idle();
        // The network's full-screen ad is the latest dialog; dismissing it closes the ad.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return events;
    }

    @Test
    public void applovinRewardedVideoLoadsThroughItsZoneAndRewardsAWatchedVideo() {
        // A direct load of the unit fails, and its message begins with the vendor name before the
        // first colon. For example, "ApplovinRewardedVideo: ..." gives "ApplovinRewardedVideo".
        assertEquals("ApplovinRewardedVideo", loadUnitError("ApplovinRewardedVideo", "reward_zone_1").getMessage().split(":")[0].trim());

        // Reward1 is read from the app's own config and must load without error.
        Result result = load("Reward1");

        assertNull(result.error);
        assertTrue(result.ads.get(0) instanceof ApplovinRewardedVideoAd);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), showAndClose(result.ads.get(0)));
    }

    @Test
    public void admobRewardedVideoLoadsItsUnitAndRewardsOnClose() {
        assertTrue(loadUnitError("AdmobRewardedVideo", "admob_unit_1").getMessage().contains("Admob Rewarded Video"));

        Result result = load("Reward2");

        assertNull(result.error);
        assertTrue(result.ads.get(0) instanceof AdmobRewardedAd);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), showAndClose(result.ads.get(0)));
    }

    @Test
    public void facebookBidAbovePricedWaterfallUnitIsHandedOutAtItsPrice() {
        // The bid for this unit id is set to 5, and the ad handed out must carry that price as its
        // cpm.
        FBAdBidRequest.setBidPrice("100000000000001_200000000000007", 5);

        Result result = load("Reward3");

        assertNull(result.error);
        assertTrue(result.ads.get(0) instanceof FacebookbidRewardedVideoAd);
        assertEquals(5f, result.ads.get(0).getCpm(), 0f);
    }

    @Test
    public void facebookBidIsSpentByTheAdLoadedFromIt() {
        // The bid adapter for facebookbidnativebanner reads its appid from the adAdapter config,
        // so the config is set before the adapter is built.
        RemoteConfig.setConfig(new AcbConfig(Collections.singletonMap("adAdapter", Collections.singletonMap(
                "facebookbidnativebanner", Collections.singletonMap("appid", "100000000000001")))));
        AdVendorAdapter adapter = bidUnitAdapter("FacebookbidNativeBanner", "100000000000001_200000000000008");
        final List<AcbAd> loaded = new ArrayList<>();
        adapter.setLoadListener((loader, ads, error) -> loaded.addAll(ads));

        adapter.load();
        idle();

        assertEquals(1, loaded.size());
        // Loading an ad from the bid spends it, and the price reads -1 afterwards.
        assertEquals(-1, ((AdBidder) adapter).getBidPrice(), 0);
    }

    @Test
    public void facebookRewardedAdapterReleasedWhileLoadingFromItsBidStopsQuietly() {
        AdVendorAdapter adapter = bidUnitAdapter("FacebookbidRewardedVideo", "100000000000001_200000000000007");

        adapter.load();
        // Released right after load, before any looper runs.
        adapter.release();
        idle();

        // The bid is still spent, and the test must finish without any error being thrown.
        assertEquals(-1, ((AdBidder) adapter).getBidPrice(), 0);
    }
}
