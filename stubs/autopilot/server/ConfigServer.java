/*
 * Stand-in for the Autopilot config server: serves a config file on loopback and points the
 * engine's URL (the system property net.vallara.autopilot.server) at it.
 */
package autopilot.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {
    /**
     * The config the project ships for it, as the engine parses it: topic id to its rules.
     */
    public static final Path SHIPPED = Paths.get("stubs/autopilot/server/config.json");

    /**
     * Serves file, read again on each request, at /config on a free loopback port. The returned
     * server can serve more paths; stop it when done.
     */
    public static HttpServer start(final Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("net.vallara.autopilot.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
        return server;
    }
}
