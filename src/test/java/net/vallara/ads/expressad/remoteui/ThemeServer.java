package net.vallara.ads.expressad.remoteui;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The theme server on loopback: serves a theme zip holding the given root.json at /theme.zip.
 */
public class ThemeServer {

    /**
     * The zip is built once in memory, so every request gets the same bytes.
     */
    public static HttpServer serve(String rootJson) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("root.json"));
            zip.write(rootJson.getBytes(StandardCharsets.UTF_8));
        }
        final byte[] body = bytes.toByteArray();
        // Port 0 lets the system pick a free port; url() reads it back. Backlog 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/theme.zip", exchange -> {
            // The declared length equals the body, so the client reads exactly the zip.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/theme.zip";
    }
}
