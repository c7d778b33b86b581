package net.vallara.autopilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.SessionManager;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.resource.ResourceCache;
import net.vallara.autopilot.data.AutopilotRecord;
import net.vallara.autopilot.data.EventDBHelper;
import net.vallara.autopilot.http.HttpRequest;
import net.vallara.autopilot.utils.AutopilotError;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.RuleEvaluator;
import net.vallara.autopilot.utils.WarningAlertActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import autopilot.server.ConfigServer;
import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AutopilotTest {
    /**
     * Must equal a topic id in ConfigServer.SHIPPED; the fetch assertions and the push_sent case
     * check depend on it.
     */
    private static final String PUSH_TOPIC = "topic-1533611722315-545";
    private static final Path TOPICS = Paths.get("src/test/resources/autopilot/topics.json");
    private static final Path STRUCT = Paths.get("src/test/resources/autopilot/struct.json");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each CONFIG_FETCH_FINISHED broadcast is added here; the tests count them to know a fetch has
     * ended.
     */
    private final List<Intent> fetches = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Serves config (LOOPBACK standing for the server's address) and the art it names, starts
     * Autopilot as the Application does, then waits for the first fetch.
     */
    private void start(Path config) throws Exception {
        // The server is given the file first and the file is filled afterwards, because the
        // address with its system-chosen port is only known once the server runs.
        Path served = Files.createTempFile("autopilot", ".json");
        served.toFile().deleteOnExit();
        server = ConfigServer.start(served);
        String address = "127.0.0.1:" + server.getAddress().getPort();
        Files.write(served, new String(Files.readAllBytes(config), "UTF-8").replace("LOOPBACK", address).getBytes("UTF-8"));
        // Registered before initialize so the first fetch's broadcast is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetches.add(intent);
            }
        }, new IntentFilter("net.vallara.autopilot.CONFIG_FETCH_FINISHED"));
        // Both paths serve the same 4-byte body, "icon", so a failure for bad.png comes from the
        // config's entry for it, not from the response.
        HttpHandler art = exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("icon".getBytes("UTF-8"));
            }
        };
        server.createContext("/icon.png", art);
        server.createContext("/bad.png", art);
        Autopilot.initialize(app);
        await(() -> fetches.size() == 1);
    }

    /**
     * Polls for up to 30 s, running main-looper tasks between checks, because background work
     * posts its results there.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String downloaded(String topic, String variation) {
        return ((Resource) Autopilot.getResource(topic, variation, null)).name;
    }

    @Test
    public void fetchDeliversShippedTopics() throws Exception {
        start(ConfigServer.SHIPPED);

        assertTrue(Autopilot.isConfigFetchFinished());
        assertArrayEquals(new String[]{PUSH_TOPIC, "topic-78quzlpqk"}, fetches.get(0).getStringArrayExtra("EXTRA_UPDATE_TOPICS"));
        assertEquals(1, Autopilot.getDouble(PUSH_TOPIC, "push_time_2", -1), 0);

        // a fetch of the same config again keeps every case
        app.getContentResolver().call(AutopilotProvider.getProviderUri(app), "CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK", null, null);
        await(() -> fetches.size() == 2);
        assertEquals(0, fetches.get(1).getStringArrayExtra("EXTRA_UPDATE_TOPICS").length);
    }

    @Test
    public void audiencePropertySelectsCase() throws Exception {
        start(TOPICS);

        // The case is chosen again on each read after the property changes, with no new fetch in
        // between.
        Autopilot.setAudienceIntProperty("time_zone", -5);
        assertEquals("west", Autopilot.getString("topic-zone", "side", ""));
        assertFalse(Autopilot.getBoolean("topic-zone", "east", true));
        Autopilot.setAudienceIntProperty("time_zone", 8);
        assertEquals("east", Autopilot.getString("topic-zone", "side", ""));
        assertTrue(Autopilot.getBoolean("topic-zone", "east", false));
    }

    @Test
    public void resourcesAreDownloadedWhenTheirChecksumMatches() throws Exception {
        // Logging is turned on before start, because the bad.png failure is only visible in the
        // log.
        AutopilotLog.setEnabled(true);
        start(TOPICS);

        // The name stays empty until the resource download finishes, which can come after the
        // fetch.
        await(() -> !downloaded("topic-art", "icon").isEmpty());
        assertEquals("icon", new String(Files.readAllBytes(Paths.get(downloaded("topic-art", "icon"))), "UTF-8"));
        await(() -> ShadowLog.getLogsForTag("Autopilot-Resource").stream().anyMatch(log -> log.msg.contains("bad.png") && log.msg.contains("failed")));
        assertEquals("", downloaded("topic-art", "bad"));

        // Clearing the directory empties the name again; preloadResource downloads it anew.
        ResourceCache.getInstance().clearDirectory("topic-art");
        idle();
        assertEquals("", downloaded("topic-art", "icon"));
        Autopilot.preloadResource("topic-art");
        await(() -> !downloaded("topic-art", "icon").isEmpty());
    }

    @Test
    public void malformedCasesAreReportedNotThrown() throws Exception {
        // struct variations without a usable value: one missing, one broken JSON
        start(STRUCT);
        assertEquals("plain", Autopilot.getString("topic-struct", "title", ""));

        JsonObject data = new JsonParser().parse("{\"case-a\": {\"cases\": [{\"n\": 1}]}}").getAsJsonObject();
        // A case id missing from data yields an empty object rather than an exception.
        assertEquals(new JsonObject(), RuleEvaluator.pickCase(app, data, new JsonParser().parse("[\"case-a\", \"case-gone\"]").getAsJsonArray(), 0));
    }

    @Test
    public void slowDownloadOutlastsConnectTimeout() throws Exception {
        CountDownLatch body = new CountDownLatch(1);
        // This test starts its own server without Autopilot; stopServer still stops it because the
        // field is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                // Headers are sent first, then the body waits on the latch, so it arrives after
                // the 200 ms connect timeout has passed.
                body.await();
                out.write("late".getBytes("UTF-8"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        List<String> results = new ArrayList<>();
        new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/slow").setConnectTimeout(200)
                .setResponseListener(new HttpRequest.ResultListener() {
                    @Override
                    public void onFailed(HttpRequest request, AutopilotError error) {
                        results.add("failed: " + error);
                    }

                    @Override
                    public void onFinish(HttpRequest request) {
                        results.add(request.getResponseString());
                    }
                }).executeAsync();
        // the request posts its first callback once the answer's headers are in; the body then
        // comes well after the connect timeout
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Moves the looper clock a full second, well past 200 ms, before the body is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        body.countDown();
        await(() -> !results.isEmpty());
        assertEquals("late", results.get(0));
    }

    @Test
    public void eventsAreStored() throws Exception {
        start(ConfigServer.SHIPPED);
        Autopilot.setCustomerUserId(app, "user-7");
        AutopilotEvents.logAppEventWithValue("level_won", 3.0);
        AutopilotEvents.logTopicEventWithValue(PUSH_TOPIC, "push_sent", 1.0);
        AutopilotEvents.logAdShow();
        AutopilotEvents.logAdClick(AutopilotEvents.AdType.BannerAds, "facebook");
        idle();

        // Events are keyed by name, so a repeated name would overwrite; the size of 4 also shows
        // that all four names are distinct.
        Map<String, JsonObject> events = new HashMap<>();
        EventDBHelper db = new EventDBHelper(app);
        for (AutopilotRecord record : db.getFixedEvents(new ArrayList<>())) {
            events.put(record.json.get("name").getAsString(), record.json);
        }
        // the same stored events read twice are the same records, in hash sets too
        assertEquals(new HashSet<>(db.getFixedEvents(new ArrayList<>())), new HashSet<>(db.getFixedEvents(new ArrayList<>())));
        db.close();
        assertEquals(4, events.size());
        assertEquals(3.0, events.get("level_won").get("value").getAsDouble(), 0);
        assertEquals("user-7", events.get("level_won").get("customer_user_id").getAsString());
        // case_id is the case the shipped config gives PUSH_TOPIC.
        assertEquals("case-push-on", events.get("push_sent").get("case_id").getAsString());
        assertTrue(events.containsKey("ad_show"));
        assertEquals("facebook", events.get("ad_click_banner").get("ad_network").getAsString());
    }

    @Test
    public void sessionsAreCounted() throws Exception {
        start(ConfigServer.SHIPPED);
        SessionManager sessions = SessionManager.getInstance();

        // Session ids: the first start gives 1, a stop gives 0 for no session, and the next start
        // gives 2.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(1, sessions.getSessionId());
        activity.stop();
        assertEquals(0, sessions.getSessionId());
        activity.start();
        assertEquals(2, sessions.getSessionId());

        // In manual mode, lifecycle changes neither end nor start sessions; only
        // startManualSession does, and it carries the count on to 3.
        app.getContentResolver().call(AutopilotProvider.getProviderUri(app), "CALL_MANUAL_SESSION_ENABLE", null, null);
        assertEquals(0, sessions.getSessionId());
        activity.stop().start();
        assertEquals(0, sessions.getSessionId());
        AutopilotSession.startManualSession(app);
        assertEquals(3, sessions.getSessionId());
        AutopilotSession.endManualSession(app);
        assertEquals(0, sessions.getSessionId());

        Autopilot.setGdprState(app, true);
        idle();
        assertTrue(app.getSharedPreferences("PREFS_AUTO_PILOT", 0).getBoolean("prefs_key_is_gdpr_consent_granted", false));
    }

    @Test
    public void debugBuildsShowErrors() throws Exception {
        // The flag is set before start so that initialize sees a debug build and enables logging.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(ConfigServer.SHIPPED);
        assertTrue(AutopilotLog.isEnabled());

        // An unknown topic returns the default and, in a debug build, starts WarningAlertActivity
        // with a message naming the topic.
        assertEquals(-1, Autopilot.getDouble("topic-unknown", "x", -1), 0);
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningAlertActivity.class.getName(), warning.getComponent().getClassName());
        Robolectric.buildActivity(WarningAlertActivity.class, warning).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("topic-unknown"));

        // With every switch false, logging is off once the looper has run.
        AutopilotLog.setDebugConfig(app, false, false, false);
        idle();
        assertFalse(AutopilotLog.isEnabled());
    }
}
