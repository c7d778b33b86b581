package com.tormerio.app.analytics.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.TestConfig;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.notify.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AppsFlyerPublisherTest {

    @Test
    public void installAttributionIsKeptAndAnnounced() throws Exception {
        Application app = TestConfig.start("{}", true);
        List<String> announced = new ArrayList<>();
        // Subscribes before onCreate so that the result announcement cannot be missed.
        NotificationCenter.subscribe("hs.app.appsflyer.result", (name, extra) -> announced.add(name));
        AppContextProvider.getInstance().onCreate();
        // onCreate starts AppsFlyer with the dev key from the config.
        assertEquals("flyer-key", AppsFlyerLib.getInstance().getDevKey());

        Map<String, String> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "ads_network");
        conversion.put("campaign", "spring");
        conversion.put("af_adset", "solitaire-prd2.3-25-M");
        // Drives the conversion listener directly, as the SDK would after an install.
        AppsFlyerLib.getInstance().getConversionListener().onInstallConversionDataLoaded(conversion);

        AppsFlyerData.InstallInfo info = AppsFlyerPublisher.loadInstallInfo(app);
        assertEquals(AppsFlyerData.InstallInfo.InstallStatus.NON_ORGANIC, info.getInstallStatus());
        assertEquals("ads_network", info.getMediaSource());
        assertEquals("spring", info.getCampaign());
        // One conversion gives exactly one announcement.
        assertEquals(1, announced.size());
        assertTrue(AppsFlyerPublisher.getAppsFlyerTime() > 0);
    }

    @Test
    public void clickTimeAndSalePointAreReportedOncePerInstall() throws Exception {
        TestConfig.start("{}", true);
        AppContextProvider.getInstance().onCreate();
        Map<String, String> conversion = new HashMap<>();
        conversion.put("af_status", "Organic");
        conversion.put("af_adset", "winter-prd3.1-[18-24-F]");
        conversion.put("click_time", "2026-12-01 10:00:00");
        conversion.put("install_time", "2026-12-01 10:00:25");
        AppsFlyerLib.getInstance().getConversionListener().onInstallConversionDataLoaded(conversion);
        // A second callback with a later install time must not report again, so the tracked events
        // stay at two.
        conversion.put("install_time", "2026-12-01 10:30:00");
        AppsFlyerLib.getInstance().getConversionListener().onInstallConversionDataLoaded(conversion);

        // Polls for up to about 30 s until two events arrive, then waits 100 ms more so that a
        // third would still be counted.
        for (int i = 0; i < 3000 && AppsFlyerLib.getInstance().getTrackedEvents().size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        List<String> names = new ArrayList<>();
        for (AppsFlyerLib.Event event : AppsFlyerLib.getInstance().getTrackedEvents()) {
            names.add(event.name);
        }
        assertEquals(2, names.size());
        // 25 seconds between click and install falls into the "20-30" bucket.
        assertTrue(names.toString(), names.contains("lib_1_clicktoinstall_s_20-30"));
        // The sale point is the part of the adset that follows "prd": 3.1.
        assertEquals("3.1", HyperDataStore.getStore("Appsflyer_SharedPreference").getString("libappframework_key_adset_salepoint", null));
        // With a null context the stored status is still returned, and it follows the latest
        // conversion.
        assertEquals(AppsFlyerData.InstallInfo.InstallStatus.ORGANIC, AppsFlyerPublisher.loadInstallInfo(null).getInstallStatus());
    }
}
