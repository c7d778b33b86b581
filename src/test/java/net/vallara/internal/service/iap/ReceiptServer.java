package net.vallara.internal.service.iap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt server on loopback: every receipt is invalid unless the test accepts its product; a
 * broken server answers every request with an internal error.
 */
final class ReceiptServer {
    /**
     * Request handlers run on the server's threads, hence the synchronized collections and the
     * volatile flag.
     */
    private final HttpServer server;
    private final Set<String> accepted = Collections.synchronizedSet(new HashSet<String>());
    volatile boolean broken;
    /** Path and product of each request, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    ReceiptServer() throws IOException {
        // Port 0 lets the system pick a free port; verifyUrl() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context covers both /receipt/verify and /receipt/verify_detail.
        server.createContext("/receipt/", exchange -> {
            String answer;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String sku = body.getJSONObject("receipt").getString("product_id");
                // A body that fails to parse is never recorded here and gets ParameterError
                // instead.
                requests.add(exchange.getRequestURI().getPath() + " " + sku);
                // A broken server answers 500 even for accepted products.
                answer = broken ? "{\"meta\":{\"code\":500}}" : accepted.contains(sku)
                        ? "{\"meta\":{\"code\":200,\"success_type\":\"Verified\"},\"data\":{\"productId\":\"" + sku + "\",\"autoRenewing\":true}}"
                        : "{\"meta\":{\"code\":400,\"error_type\":\"ReceiptInvalid\"}}";
            } catch (JSONException e) {
                answer = "{\"meta\":{\"code\":400,\"error_type\":\"ParameterError\"}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200. The outcome travels only in meta.code.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    void accept(String sku) {
        accepted.add(sku);
    }

    String verifyUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/receipt/verify";
    }

    void stop() {
        // Zero delay: stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
