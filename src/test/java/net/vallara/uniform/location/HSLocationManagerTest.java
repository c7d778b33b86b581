package net.vallara.uniform.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.ConfigStore;

import net.vallara.uniform.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class HSLocationManagerTest {

    @Test
    public void aLocationIsLookedUpAtTheCityInfoService() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the system pick a free port, and the service URL below reads it back from
        // the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cityinfo", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            byte[] body = ("{\"city\":\"Lyon\",\"country\":\"France\",\"state\":\"Rhone\",\"countryCode\":\"FR\","
                    + "\"sublocality\":\"Presqu'ile\",\"confidence\":80}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The config points the service at this machine.
            Map<String, Object> config = new LinkedHashMap<>(ConfigStore.getConfigMap());
            // This replaces the whole libCommons entry of the copied map with only the service
            // URL.
            config.put("libCommons", Map.of("Location", Map.of("ServiceUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cityinfo")));
            // configMap is a static field, hence the null target. It must be swapped before the
            // manager is built below.
            Field field = ConfigStore.class.getDeclaredField("configMap");
            field.setAccessible(true);
            field.set(null, config);

            Application app = (Application) HSApplication.getContext();
            // The permission and an enabled GPS provider are set up before the manager exists.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager platform = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            HSLocationManager manager = new HSLocationManager(app);
            // Before any lookup the city reads Unknown and the confidence 0.
            assertEquals("Unknown", manager.getCity());
            assertEquals(0, manager.getConfidence());
            shadowOf(Looper.getMainLooper()).idle();

            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(45.76);
            location.setLongitude(4.84);
            shadowOf(platform).simulateLocation(location);
            // This polls for up to 1500 × 20 ms = 30 s, idling the main looper each round. A
            // nonzero confidence ends the wait, since the reply carries 80.
            for (int i = 0; i < 1500 && manager.getConfidence() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(query.get().contains("lat=45.76"));
            assertTrue(query.get().contains("lng=4.84"));
            assertEquals("Lyon", manager.getCity());
            assertEquals("France", manager.getCountry());
            assertEquals("Rhone", manager.getState());
            assertEquals("FR", manager.getCountryCode());
            // The reply has a sublocality but no neighborhood key, and the neighborhood still
            // reads Unknown.
            assertEquals("Unknown", manager.getNeighborhood());
            assertEquals(80, manager.getConfidence());
        } finally {
            // stop(0) closes at once. Being in finally, it frees the port even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
