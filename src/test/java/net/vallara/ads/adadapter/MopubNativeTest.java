package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adadapter.MopubNativeAdapter.MopubNativeAd;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.NativeAd2;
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

    /**
     * The ads provider is set up first, as the platform would create it before the application
     * starts.
     */
    @Before
    public void startAds() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
    }

    @Test
    public void mopubNativeAdFillsTheCardAndReportsItsClick() {
        // NewGameCard1 is a placement from the app's config that is served by MoPub.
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
        // No action view is set, so the click is made on the content itself, and it must still be
        // reported exactly once.
        content.performClick();

        assertEquals(ad.getTitle(), title.getText().toString());
        assertEquals(1, clicked.size());
    }

    @Test
    public void unknownMopubUnitEndsInMopubError() {
        // Loads the unit straight through the MoPub adapter; the error message must start with the
        // vendor name.
        assertTrue(RewardedNetworksTest.loadUnitError("MopubNative", "unknown_unit").getMessage().startsWith("MopubNative"));
    }
}
