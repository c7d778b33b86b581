package net.vallara.land.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.utils.ErrorInfo;

import net.vallara.land.d.HttpConnection;
import net.vallara.land.d.a.HttpTask.HttpMethod;
import net.vallara.land.utils.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import solitaire.AppRunner;

/**
 * Each test talks to its own loopback server on a system-chosen port.
 */
@RunWith(AppRunner.class)
@Config(application = Application.class)
public class JsonHttpConnectionTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        Logger.init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers a POST with the body it got, its content type and the query
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(got);
            }
            JSONObject answer = new JSONObject();
            try {
                answer.put("method", exchange.getRequestMethod());
                answer.put("body", got.toString("UTF-8"));
                answer.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
                // The raw query keeps percent-encoding, so an encoded "&" stays visible instead of
                // splitting into two parameters.
                answer.put("query", exchange.getRequestURI().getRawQuery());
            } catch (Exception e) {
                // JSONObject.put throws a checked JSONException, which this lambda cannot declare.
                throw new RuntimeException(e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The future completes with the connection on finish, or with the ErrorInfo on failure, so a
     * test can tell the two outcomes apart by the value.
     */
    private static CompletableFuture<Object> run(HttpConnection connection) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        connection.setConnectionListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onConnectionFailed(HttpConnection c, ErrorInfo error) {
                result.complete(error);
            }

            @Override
            public void onConnectionFinished(HttpConnection c) {
                result.complete(c);
            }
        });
        connection.startAsync();
        // Waits at most 3000 × 10 ms, about 30 s, draining the main looper each round so listener
        // callbacks posted there can run.
        for (int i = 0; i < 3000 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void postsJsonAndReadsTheAnswer() throws Exception {
        JsonHttpConnection connection = new JsonHttpConnection(base + "/echo", HttpMethod.POST, new JSONObject().put("event", "start"));
        assertEquals(connection, run(connection).get());
        assertTrue(connection.isSucceeded());
        JSONObject answer = connection.getBodyJSON();
        assertEquals("POST", answer.getString("method"));
        assertEquals("start", new JSONObject(answer.getString("body")).getString("event"));
        assertTrue(answer.getString("type").startsWith("application/json"));
    }

    @Test
    public void getSendsTheJsonAsQueryParams() throws Exception {
        JsonHttpConnection connection = new JsonHttpConnection(base + "/echo", HttpMethod.GET, new JSONObject().put("app_id", "a&b"));
        run(connection).get();
        // "a&b" arrives as "a%26b": the JSON fields are URL-encoded into the query string.
        assertEquals("app_id=a%26b", connection.getBodyJSON().getString("query"));
    }

    @Test
    public void errorsAreReported() throws Exception {
        HttpConnection missing = new HttpConnection(base + "/missing");
        // A 404 still counts as a finished connection, not a failure, but it is not a success and
        // has no JSON body.
        assertEquals(missing, run(missing).get());
        assertEquals(404, missing.getResponseCode());
        assertFalse(missing.isSucceeded());
        assertNull(missing.getBodyJSON());

        HttpConnection refused = new HttpConnection("ftp://127.0.0.1/none");
        // An ftp URL cannot be fetched over HTTP, so onConnectionFailed fires. Its error text
        // carries -103.
        assertTrue(run(refused).get().toString().contains("-103"));
    }
}
