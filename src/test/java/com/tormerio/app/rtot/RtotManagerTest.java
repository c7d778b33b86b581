package com.tormerio.app.rtot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.TestConfig;
import com.tormerio.commons.events.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class RtotManagerTest {

    /**
     * Results arrive through the main looper, so each round idles it; gives up after about 30 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static HttpServer serve(int status, String response, List<String> requests) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rtot/", exchange -> {
            // The handler runs on the server's thread, so callers pass a thread-safe list.
            requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Starts the app's session with the RTOT server configured and waits until the fetch ends. */
    private static void startSession(HttpServer server) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rtot/";
        // RequestPercentage 100 makes this device always request; AppID 7 is sent as app_id.
        TestConfig.start("{\"libCommons\":{\"AppID\":7},\"libRtot\":{\"ServerUrl\":\"" + url
                + "\",\"RequestPercentage\":100,\"Tasks\":[\"daily\"]}}", true);
        List<String> finished = new CopyOnWriteArrayList<>();
        // The listener is added before onCreate so that the finish event is not missed.
        EventBus.addListener("rtot_get_task_content_finished", (name, params) -> finished.add(name));
        AppContextProvider.getInstance().onCreate();
        AppContextProvider.getInstance().onSessionStart();
        waitFor(() -> !finished.isEmpty());
    }

    @Test
    public void sessionStartFetchesTaskContentAndEventsAreReported() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = serve(200, "{\"meta\":{\"code\":200},\"data\":[{\"task\":\"daily\",\"test_id\":\"t1\","
                + "\"content\":{\"content_id\":\"c1\",\"reward\":5}},{\"task\":\"broken\",\"test_id\":\"t2\",\"content\":{}}]}", requests);
        try {
            startSession(server);

            assertTrue(requests.get(0), requests.get(0).startsWith("/rtot/get?"));
            assertTrue(requests.get(0), requests.get(0).contains("app_id=7") && requests.get(0).contains("daily"));
            assertEquals(5, RtotManager.getTaskContent("daily").optInt("reward"));
            // Empty content yields an empty object, not null.
            assertEquals(0, RtotManager.getTaskContent("broken").length());

            RtotManager.reportEvent("daily", "claim");
            waitFor(() -> requests.size() == 2);
            assertTrue(requests.get(1), requests.get(1).startsWith("/rtot/event?") && requests.get(1).contains("action=claim")
                    && requests.get(1).contains("content_id=c1"));

            // Ending the session drops the fetched content.
            AppContextProvider.getInstance().onSessionEnd();
            assertEquals(0, RtotManager.getTaskContent("daily").length());
        } finally {
            // A delay of 0 frees the port at once for the next test.
            server.stop(0);
        }
    }

    @Test
    public void aFailedFetchStillEndsWithNoContent() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = serve(500, "{}", requests);
        try {
            startSession(server);
            // A failed fetch is not retried within the wait.
            assertEquals(1, requests.size());
            assertEquals(0, RtotManager.getTaskContent("daily").length());
            // Without fetched content there is no content_id, so no event request is sent.
            RtotManager.reportEvent("daily", "claim");
            shadowOf(Looper.getMainLooper()).idle();
            // Gives any stray request time to arrive before the count is checked.
            Thread.sleep(100);
            assertEquals(1, requests.size());
        } finally {
            server.stop(0);
        }
    }
}
