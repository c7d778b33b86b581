package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adadapter.FacebookNativeAdapter.FacebookNativeAdWrapper;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.nativead.NativeAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class NativeAdManagerTest {

    @Test
    public void preloadedFacebookAdFillsContainerAndReportsClick() {
        // The ads provider is set up by hand first, as the platform would create it before the
        // application starts.
        Robolectric.setupContentProvider(AcbAdsProvider.class);
        NativeAdManager.getInstance().activatePlacements("NewGameCard0");
        // Running the main looper lets the preload started by activatePlacements finish, so
        // fetchAds finds one ready ad.
        shadowOf(Looper.getMainLooper()).idle();

        Context context = RuntimeEnvironment.getApplication();
        // NewGameCard0 comes from the app's own config; exactly one preloaded Facebook ad must
        // come back.
        List<AcbAd> ads = NativeAdManager.getInstance().getAd(context, "NewGameCard0").fetchAds(1, false, null);
        assertEquals(1, ads.size());
        NativeAd2 ad = (NativeAd2) ads.get(0);
        assertTrue(ad instanceof FacebookNativeAdWrapper);

        AcbNativeAdContainerView container = new AcbNativeAdContainerView(context);
        LinearLayout content = new LinearLayout(context);
        TextView title = new TextView(context);
        Button action = new Button(context);
        content.addView(title);
        content.addView(action);
        container.setContent(content);
        container.setAdTitleView(title);
        container.setAdActionView(action);
        container.setAdChoiceView(new FrameLayout(context));
        final List<AcbAd> clicked = new ArrayList<>();
        ad.setAdListener(new NativeAd2.AdListener() {
            @Override
            public void onAdEvent(AcbAd clickedAd) {
                clicked.add(clickedAd);
            }
        });

        container.fillAd(ad);
        // A click on the action view must reach the ad listener once, passing the same ad.
        action.performClick();

        // The container copies the ad's title and call to action into the views it was given.
        assertEquals(ad.getTitle(), title.getText().toString());
        assertEquals(action.getText().toString(), ad.getCallToAction());
        assertEquals(1, clicked.size());
        assertSame(ad, clicked.get(0));
    }
}
