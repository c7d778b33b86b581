package com.tormerio.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.TestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {
    private static final String CONFIG = "{\"SegmentName\":\"Casual\"}";

    /**
     * Polls up to 3000 times at 10 ms (about 30 s), then asserts once more so that a timeout fails
     * the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long queued(Application app) {
        // Reads Flurry's own queue read-only, to count the events still waiting to be sent.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("flurry.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "FlurryData");
        } catch (SQLiteException notYetCreated) {
            return 0;
        }
    }

    @Test
    public void flurryEventsWaitInTheStoreUntilASessionStarts() throws Exception {
        Application app = TestConfig.start(CONFIG, true);
        AnalyticsFacade.logEventWithParams("Game_Won", Collections.singletonMap("moves", "80"));
        AnalyticsFacade.endTimedEvent("Game_Time");
        // Both events are held in the store and none reach Flurry until a session starts.
        waitFor(() -> queued(app) == 2);
        assertTrue(FlurryAgent.getLoggedEvents().isEmpty());

        AppContextProvider.getInstance().onSessionStart();
        waitFor(() -> FlurryAgent.getLoggedEvents().size() == 2 && queued(app) == 0);
        // The same session start also reports exactly one AppsFlyer session.
        assertEquals(1, AppsFlyerLib.getInstance().getReportedSessions());
        // The two stored events are not delivered in a fixed order, so Game_Won is picked by its
        // name.
        Map.Entry<String, Map<String, String>> won = FlurryAgent.getLoggedEvents().get(0).getKey().equals("Game_Won")
                ? FlurryAgent.getLoggedEvents().get(0) : FlurryAgent.getLoggedEvents().get(1);
        assertEquals("80", won.getValue().get("moves"));
        // The segment from the config and the channel are added to the event's own params.
        assertEquals("Casual", won.getValue().get("UserSegment"));
        assertEquals("GP", won.getValue().get("3rdChannel"));

        AnalyticsFacade.logEvent("Deal_Started");
        waitFor(() -> FlurryAgent.getLoggedEvents().size() == 3);
    }

    @Test
    public void appsFlyerEventsAreSentPerValueOnlyWhenListed() throws Exception {
        TestConfig.start(CONFIG, true);
        AnalyticsFacade.logAppsFlyerEvent("Not_Listed", Collections.<String, Object>singletonMap("level", 2));
        AnalyticsFacade.logAppsFlyerEvent("Game_Won", Collections.<String, Object>singletonMap("level", 3));
        waitFor(() -> AppsFlyerLib.getInstance().getTrackedEvents().size() == 1);
        // Waits a little longer so that a late event for the unlisted name would still show in the
        // size check.
        Thread.sleep(100);
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().getTrackedEvents().get(0);
        assertEquals(1, AppsFlyerLib.getInstance().getTrackedEvents().size());
        // The name joins the event name, the param key and its value: Game_Won, level, 3.
        assertEquals("Game_Won_level_3", event.name);
        assertEquals(3, event.values.get("level"));
        assertEquals("Casual", event.values.get("UserSegment"));
    }

    @Test
    public void customEventsReachGoogleAnalyticsInTheirPlaces() throws Exception {
        TestConfig.start("{}", true);
        AnalyticsFacade.logCustomEvent("cards", "deal", "klondike", "menu", 3L, Collections.singletonMap(1, "easy"), null);
        Map<String, String> hit = GoogleAnalytics.getInstance(null).getTracker("UA-100000-1").getHits().get(0);
        assertEquals("cards", hit.get("ec"));
        assertEquals("deal", hit.get("ea"));
        assertEquals("klondike", hit.get("el"));
        // The fourth argument goes to "cd", and the map key 1 becomes the custom dimension "cd1".
        assertEquals("menu", hit.get("cd"));
        assertEquals("3", hit.get("ev"));
        assertEquals("easy", hit.get("cd1"));
    }

    @Test
    public void nothingIsLoggedWithoutConsent() throws Exception {
        Application app = TestConfig.start(CONFIG, false);
        AnalyticsFacade.logEvent("Game_Won");
        AnalyticsFacade.logAppsFlyerEvent("Game_Won", null);
        AppContextProvider.getInstance().onSessionStart();
        // There is nothing to poll for, so a fixed pause lets background work run before asserting
        // that nothing arrived.
        Thread.sleep(200);
        assertEquals(0, queued(app));
        assertTrue(FlurryAgent.getLoggedEvents().isEmpty());
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().isEmpty());
        assertEquals(0, AppsFlyerLib.getInstance().getReportedSessions());
    }
}
