package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solitaire.Game.app;
import static solitaire.Game.await;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.c;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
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
        CCNativeAPIProxy.logFirebaseEvent("before_consent", null);
        CCNativeAPIProxy.gdprSwitch(true);
        Game.idle();
        CCNativeAPIProxy.logFirebaseEvent("H5_Play_Clicked", "{\"game\":\"sprint\"}");
        StringBuilder logged = new StringBuilder();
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
        assertEquals(87, AppsFlyerLib.getInstance().getTrackedEvents().get(0).values.get("moves"));
        Map<String, String> hit = c.getInstance(app()).getTracker("UA-100000-1").getHits().get(0);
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
        assertEquals("87", flurryEvent("Game_Won").get("moves"));
    }

    private static Map<String, String> flurryEvent(String name) {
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
        List<JSONObject> uploads = new CopyOnWriteArrayList<>();
        HttpServer es = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        es.createContext("/log", exchange -> {
            try {
                uploads.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("data").getJSONObject(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = "{\"meta\":{\"code\":200}}\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        es.start();
        try {
            CCNativeAPIProxy.logCGEvent("game_won", "{\"moves\":87}");
            await(() -> uploads.stream().anyMatch(event -> event.optString("action").equals("game_won")));
            JSONObject gameWon = uploads.stream().filter(event -> event.optString("action").equals("game_won")).findFirst().get();
            assertEquals(87, gameWon.getInt("moves"));
            assertEquals("solitaire", gameWon.getString("package"));
        } finally {
            es.stop(0);
        }
    }
}
