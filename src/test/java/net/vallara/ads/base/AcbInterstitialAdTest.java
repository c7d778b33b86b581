package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.ads.AudienceNetworkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AcbPlacementConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AcbInterstitialAdTest {

    /**
     * Depth-first search for the first Button whose text equals the given text; returns null if
     * none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void facebookInterstitialShowsOnceAndReportsItsEvents() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
        Map<String, Object> unitMap = new HashMap<>();
        unitMap.put("vendor", "FacebookInterstitial");
        unitMap.put("ids", Arrays.asList("100000000000001_200000000000002"));
        // A single unit config, typed interstitialad, under the GameWon0 placement.
        AdPlacement unit = AdPlacementConfig.create(unitMap, "GameWon0", new AcbPlacementConfig.PlacementConfig("interstitialad", unitMap));
        final List<AcbAd> loaded = new ArrayList<>();
        AdVendorAdapter adapter = AdVendorAdapter.create(RuntimeEnvironment.getApplication(), unit);
        adapter.setLoadListener(new AdVendorAdapter.LoadListener() {
            @Override
            public void onLoadFinished(AdVendorAdapter a, List<AcbAd> ads, AdError2 error) {
                loaded.addAll(ads);
            }
        });
        adapter.load();
        shadowOf(Looper.getMainLooper()).idle();

        AcbInterstitialAd ad = (AcbInterstitialAd) loaded.get(0);
        final List<String> events = new ArrayList<>();
        ad.setAdInteractionListener(new AcbInterstitialAd.AdInteractionListener() {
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
        });

        ad.show();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AudienceNetworkActivity> screen = Robolectric.buildActivity(AudienceNetworkActivity.class, shown).setup();
        // Both buttons are looked up in the Facebook screen's window; if either is absent,
        // findButton returns null and the click throws.
        findButton(screen.get().getWindow().getDecorView(), "Learn More").performClick();
        findButton(screen.get().getWindow().getDecorView(), "Close").performClick();
        screen.pause().stop().destroy();
        // A second show after the close must fail rather than display again.
        ad.show();

        // Each event occurs exactly once, in order, with the failure coming from the second show.
        assertEquals(Arrays.asList("displayed", "clicked", "closed", "failed"), events);
    }
}
