package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adadapter.MopubNativeAdapter.MopubNativeAd;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AcbPlacementConfig;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.uniform.HSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

/**
 * A native placement served by MoPub: the SDK starts before the first load, the ad fills the app's
 * card and reports its click; an unknown unit ends in MoPub's no-fill.
 */
@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class MopubNativeTest {

    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
    }

    @Test
    public void mopubNativeAdFillsTheCardAndReportsItsClick() {
        MoPub.addAdUnit("mopub_native_unit_1");
        NativeAdManager.getInstance().activatePlacements("NewGameCard1");
        shadowOf(Looper.getMainLooper()).idle();

        Context context = RuntimeEnvironment.getApplication();
        List<AcbAd> ads = NativeAdManager.getInstance().getAd(context, "NewGameCard1").fetchAds(1, false, null);
        NativeAd2 ad = (NativeAd2) ads.get(0);
        assertTrue(ad instanceof MopubNativeAd);

        AcbNativeAdContainerView container = new AcbNativeAdContainerView(context);
        LinearLayout content = new LinearLayout(context);
        TextView title = new TextView(context);
        content.addView(title);
        container.setContent(content);
        container.setAdTitleView(title);
        container.setAdChoiceView(new FrameLayout(context));
        final List<AcbAd> clicked = new ArrayList<>();
        ad.setAdListener(new NativeAd2.AdListener() {
            @Override
            public void onAdEvent(AcbAd clickedAd) {
                clicked.add(clickedAd);
            }
        });

        container.fillAd(ad);
        content.performClick();

        assertEquals(ad.getTitle(), title.getText().toString());
        assertEquals(1, clicked.size());
    }

    @Test
    public void unknownMopubUnitEndsInMopubError() {
        Map<String, Object> unitMap = new HashMap<>();
        unitMap.put("vendor", "MopubNative");
        unitMap.put("ids", Arrays.asList("unknown_unit"));
        AdPlacement unit = AdPlacementConfig.create(unitMap, "NewGameCard1", new AcbPlacementConfig.PlacementConfig("nativead", unitMap));
        final List<AdError2> errors = new ArrayList<>();
        AdVendorAdapter adapter = AdVendorAdapter.create(RuntimeEnvironment.getApplication(), unit);
        adapter.setLoadListener(new AdVendorAdapter.LoadListener() {
            @Override
            public void onLoadFinished(AdVendorAdapter a, List<AcbAd> loaded, AdError2 error) {
                errors.add(error);
            }
        });
        adapter.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().startsWith("MopubNative"));
    }
}
