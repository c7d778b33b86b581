package net.vallara.ads.base.ContainerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.JsonStreamParser;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.goldeneye.config.AcbConfig;
import net.vallara.uniform.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class AcbNativeAdContainerViewTest {

    /**
     * extra is placed inside the ad unit after its ids. For example, unit("") gives a plain
     * FacebookNative unit, while unit(", \"corner\": ...") adds corner settings.
     */
    private static String unit(String extra) {
        return "{\"preload\": {\"strategy\": \"app\"}, \"groups\": [{\"ads\": [{\"vendor\": \"FacebookNative\", \"ids\": [\"1_1\"]"
                + extra + "}]}]}";
    }

    @Test
    public void cornerAndClickableViewsFollowTheUnitConfig() {
        Robolectric.setupContentProvider(AcbAdsProvider.class);
        // Default has no extras. Configured hides the corner (showMode NONE) and makes the title
        // not clickable.
        RemoteConfig.setConfig(new AcbConfig(JsonStreamParser.readJsonMap(new ByteArrayInputStream(
                ("{\"nativeAds\": {\"Default\": " + unit("") + ", \"Configured\": " + unit(", \"corner\": {\"showMode\": \"NONE\"}, "
                        + "\"clickableViews\": {\"title\": false}") + "}}").getBytes(StandardCharsets.UTF_8)), new Inflater())));
        NativeAdManager.getInstance().activatePlacements("Default", "Configured");
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        final List<AcbAd> clicked = new ArrayList<>();

        AcbNativeAdContainerView[] containers = new AcbNativeAdContainerView[2];
        TextView[] titles = new TextView[2];
        Button[] actions = new Button[2];
        String[] placements = {"Default", "Configured"};
        for (int i = 0; i < 2; i++) {
            NativeAd2 ad = (NativeAd2) NativeAdManager.getInstance().getAd(context, placements[i]).fetchAds(1, false, null).get(0);
            ad.setAdListener(new NativeAd2.AdListener() {
                @Override
                public void onAdEvent(AcbAd clickedAd) {
                    clicked.add(clickedAd);
                }
            });
            containers[i] = new AcbNativeAdContainerView(context);
            LinearLayout content = new LinearLayout(context);
            titles[i] = new TextView(context);
            actions[i] = new Button(context);
            content.addView(titles[i]);
            content.addView(actions[i]);
            containers[i].setContent(content);
            containers[i].setAdTitleView(titles[i]);
            containers[i].setAdActionView(actions[i]);
            containers[i].setAdChoiceView(new FrameLayout(context));
            containers[i].fillAd(ad);
        }

        // The corner view is created by default and left out when showMode is NONE.
        assertNotNull(containers[0].getAdCornerView());
        assertNull(containers[1].getAdCornerView());
        // Only the Default title reports a click; the Configured title must stay silent, leaving
        // the count at one.
        titles[0].performClick();
        titles[1].performClick();
        assertEquals(1, clicked.size());
        // Turning off the title leaves the Configured action view clickable.
        actions[1].performClick();
        assertEquals(2, clicked.size());
    }
}
