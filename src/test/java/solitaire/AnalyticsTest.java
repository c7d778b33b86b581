package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solitaire.Game.app;
import static solitaire.Game.await;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.talsaria.analytics.EventLogger;

import net.vallara.uniform.HSApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppRunner.class)
public class AnalyticsTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void firebaseEventsFollowConsent() {
        Game.idle();
        // This event is logged before consent. It must not appear in the log even after consent is
        // given below.
        CCNativeAPIProxy.logFirebaseEvent("before_consent", null);
        CCNativeAPIProxy.gdprSwitch(true);
        Game.idle();
        CCNativeAPIProxy.logFirebaseEvent("H5_Play_Clicked", "{\"game\":\"sprint\"}");
        StringBuilder logged = new StringBuilder();
        // Events are read back from the log under the FirebaseAnalytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged.append(item.msg).append('\n');
        }
        assertTrue(logged.toString().contains("H5_Play_Clicked"));
        assertTrue(logged.toString().contains("sprint"));
        assertTrue(!logged.toString().contains("before_consent"));
    }

    /**
     * The analytics services as the shipped config names them; the game's events reach them
     * through the bridge.
     */
    @Test
    public void bridgeEventsReachTheAnalyticsServices() throws Exception {
        Game.open();
        CCNativeAPIProxy.logEventToAppsFlyer("Game_Won", "{\"moves\":87}");
        CCNativeAPIProxy.logGAEvent("game", "won", "klondike", "12");

        await(() -> !AppsFlyerLib.getInstance().getTrackedEvents().isEmpty());
        // AppsFlyer receives 87 as a number, while Flurry below receives the text "87".
        assertEquals(87, AppsFlyerLib.getInstance().getTrackedEvents().get(0).values.get("moves"));
        // The tracker id is taken from the shipped config. ea holds the action, and ev holds the
        // value as the string "12".
        Map<String, String> hit = GoogleAnalytics.getInstance(app()).getTracker("UA-100000-1").getHits().get(0);
        assertEquals("won", hit.get("ea"));
        assertEquals("12", hit.get("ev"));
    }

    /**
     * The game's own events reach Flurry with their values as text, and so does an ended timed
     * event.
     */
    @Test
    public void bridgeEventsReachFlurry() throws Exception {
        Game.open();
        CCNativeAPIProxy.logEventWithJSON("Game_Won", "{\"moves\":87}");
        CCNativeAPIProxy.logFBEvent("Level_Up");

        await(() -> flurryEvent("Level_Up") != null);
        // Game_Won is looked up only after the await for Level_Up.
        assertEquals("87", flurryEvent("Game_Won").get("moves"));
    }

    private static Map<String, String> flurryEvent(String name) {
        // This returns the first event with the name, or null if there is none. The await treats
        // null as not yet logged.
        for (Map.Entry<String, Map<String, String>> event : FlurryAgent.getLoggedEvents()) {
            if (event.getKey().equals(name)) {
                return event.getValue();
            }
        }
        return null;
    }

    /**
     * With the shipped switch on, game events are posted to the ES server the config names, one
     * per request, with the app's common fields.
     */
    @Test
    public void gameEventsAreUploadedToTheEsServer() throws Exception {
        // The server thread adds uploads while the test thread reads them, hence the
        // CopyOnWriteArrayList.
        List<JSONObject> uploads = new CopyOnWriteArrayList<>();
        HttpServer es = esServer(uploads);
        try {
            JSONObject gameWon = uploadOf("game_won", "{\"moves\":87}", uploads);
            assertEquals(87, gameWon.getInt("moves"));
            assertEquals("solitaire", gameWon.getString("package"));
        } finally {
            es.stop(0);
        }
    }

    /**
     * An app started with the ES switch off has no log thread yet; its events go out once the
     * switch is on, and their times keep ASCII digits on a device whose language writes others.
     */
    @Test
    @Config(qualifiers = "fa")
    public void esEventsGoOutOnceTheSwitchIsOnWithAsciiTimes() throws Exception {
        // the state a start with the switch off leaves: no log thread
        Field logHandler = EventLogger.class.getDeclaredField("logHandler");
        logHandler.setAccessible(true);
        // Nulling the static field reproduces a start with the switch off.
        logHandler.set(null, null);
        List<JSONObject> uploads = new CopyOnWriteArrayList<>();
        HttpServer es = esServer(uploads);
        try {
            JSONObject gameWon = uploadOf("game_won", "{}", uploads);
            // Under the fa locale the time must still use ASCII digits in this exact UTC form.
            assertTrue(gameWon.getString("log_time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        } finally {
            es.stop(0);
        }
    }

    private static HttpServer esServer(List<JSONObject> uploads) throws Exception {
        // The port is fixed at 8090 so it can match the ES server the config names. Binding fails
        // if 8090 is already taken.
        HttpServer es = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        es.createContext("/log", exchange -> {
            try {
                // Only the first element of data is kept, since each request carries one event.
                uploads.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("data").getJSONObject(0));
            } catch (Exception e) {
                // A handler cannot throw checked exceptions, so parse errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            byte[] body = "{\"meta\":{\"code\":200}}\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        es.start();
        return es;
    }

    private static JSONObject uploadOf(String action, String params, List<JSONObject> uploads) throws Exception {
        CCNativeAPIProxy.logCGEvent(action, params);
        // This waits for any upload with the action and then returns the first match.
        await(() -> uploads.stream().anyMatch(event -> event.optString("action").equals(action)));
        return uploads.stream().filter(event -> event.optString("action").equals(action)).findFirst().get();
    }

    /**
     * The active-user funnel counts each start event once a day for every user: starts within a
     * day keep the day's beginning, and a user who came from an earlier version is counted too.
     */
    @Test
    public void activeUserFunnelCountsEachDayForEveryUser() throws Exception {
        SolitaireApplication app = (SolitaireApplication) app();
        Game.open();
        SharedPreferences day = app.getSharedPreferences("activeUserFunnel", 0);
        for (int start = 0; start < 2; start++) {
            // 20 hours pass, then the app starts again
            day.edit().putLong("logDate", day.getLong("logDate", 0) - 20 * 3600000L).commit();
            app.onCreate();
        }
        await(() -> activeUserEvents("app_create") == 2);

        // A first launch with version code 0 stands for a user who came from an earlier version.
        HSApplication.getFirstLaunchInfo().appVersionCode = 0;
        app.logDailyFunnel("game_won");
        await(() -> activeUserEvents("game_won") == 1);
    }

    private static long activeUserEvents(String name) {
        return FlurryAgent.getLoggedEvents().stream()
                .filter(event -> event.getKey().equals("Funnel_Daily") && name.equals(event.getValue().get("Funnel_ActiveUser")))
                .count();
    }
}
