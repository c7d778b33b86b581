package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.R;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.uniform.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class FullAdActivityTest {

    @Test
    public void facebookNativeAdShowsFullScreenAndClosesOnce() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
        NativeAdManager.getInstance().activatePlacements("NewGameCard0");
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        NativeAd2 ad = (NativeAd2) NativeAdManager.getInstance().getAd(context, "NewGameCard0").fetchAds(1, false, null).get(0);
        final List<NativeAd2> destroyed = new ArrayList<>();

        // showFullScreen starts FullAdActivity; the test builds that activity from the started
        // intent.
        ad.showFullScreen(context, new NativeAd2.FullAdCallback() {
            @Override
            public void onAdDestroyed(NativeAd2 gone) {
                destroyed.add(gone);
            }
        });
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<FullAdActivity> screen = Robolectric.buildActivity(FullAdActivity.class, shown).setup();
        TextView title = screen.get().findViewById(R.id.ad_title);
        TextView action = screen.get().findViewById(R.id.ad_action);
        // The close button must finish the activity.
        screen.get().findViewById(R.id.close_btn).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        assertEquals(ad.getTitle(), title.getText().toString());
        assertEquals(ad.getCallToAction(), action.getText().toString());
        // Pausing, stopping and destroying must not fire the callback a second time; it reports
        // the same ad exactly once.
        assertEquals(1, destroyed.size());
        assertSame(ad, destroyed.get(0));
        // Closing the full-screen ad also releases it.
        assertTrue(ad.isReleased());
    }
}
