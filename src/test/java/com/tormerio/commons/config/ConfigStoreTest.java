package com.tormerio.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.utils.AppInfo;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.utils.Params;
import com.tormerio.commons.utils.PlistLoader;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperDataStore.ProcessMode;
import net.vallara.land.app.AppContext;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.notify.NotificationCenter;
import net.vallara.uniform.config.ConfigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class ConfigStoreTest {

    /**
     * Opens the data store first and then the framework, the same order that TestConfig uses.
     */
    private static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        HyperDataStore.init(app, ProcessMode.SINGLE_PROCESS);
        AppContextProvider.getInstance().init(app, null, null);
        return app;
    }

    @Test
    public void readsTheReleaseConfigAlongKeyPaths() {
        start();
        // 10 is the shipped value; both the ConfigStore and Config readers walk the same key path.
        assertEquals(10, ConfigStore.getInt(0, "System", "SessionEndConfig", "Timeout"));
        assertEquals(10, com.tormerio.commons.config.Config.getInteger(0, "System", "SessionEndConfig", "Timeout"));
        // A dotted path reads the same node as the separate keys.
        assertEquals(10, ConfigStore.getValue("System.SessionEndConfig.Timeout"));
        assertTrue(ConfigStore.getBoolean(false, "Application", "FeatureSwitch", "ESEnable"));
        // A number is returned as its text by getString.
        assertEquals("10", ConfigStore.getString("System", "SessionEndConfig", "Timeout"));
        assertTrue(ConfigStore.getMap("System").containsKey("SessionEndConfig"));
        // A map node is not returned as a list; the result is null.
        assertNull(ConfigStore.getList("System"));
        // A path that goes deeper than a leaf gives the default.
        assertEquals(7, ConfigStore.getInt(7, "System", "SessionEndConfig", "Timeout", "deeper"));
        assertEquals("fallback", com.tormerio.commons.config.Config.getString("fallback", "Application", "Missing"));
    }

    @Test
    public void xmlPlistIsReadWhenTheFileIsNotJson() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote.plist");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>Timeout</key><integer>30</integer><key>Events</key><array><string>a</string><true/></array>"
                    + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> read = PlistLoader.loadFromFile(file);
        // An XML integer becomes an Integer and an empty true element becomes a Boolean, with
        // mixed types kept inside one array.
        assertEquals(30, read.get("Timeout"));
        assertEquals(List.of("a", true), read.get("Events"));
    }

    @Test
    public void landConfigReadsTheStoreAndRelaysItsEvents() {
        Application app = start();
        // Points Land's context and config source at this app, so ConfigManager sees the same
        // values as ConfigStore.
        AppContext.getInstance().setProvider(() -> app);
        ConfigManager.getInstance().setSource(new ConfigProvider());
        assertEquals(10, ConfigManager.getInstance().getInt(0, "System", "SessionEndConfig", "Timeout"));

        List<Boolean> relayed = new ArrayList<>();
        // Events sent on the EventBus are relayed to NotificationCenter, params included.
        NotificationCenter.subscribe("hs.commons.config.CONFIG_LOAD_FINISHED", (event, extra) -> relayed.add(extra.getBoolean("hs.IS_SUCCESS", false)));
        Params params = new Params();
        params.putBoolean("hs.IS_SUCCESS", true);
        EventBus.sendEvent("hs.commons.config.CONFIG_LOAD_FINISHED", params);
        assertEquals(List.of(true), relayed);

        List<String> changes = new ArrayList<>();
        NotificationCenter.subscribe("hs.commons.config.CONFIG_CHANGED", (event, extra) -> changes.add(event));
        EventBus.sendEvent("hs.commons.config.CONFIG_CHANGED");
        EventBus.sendEvent("hs.commons.config.CONFIG_CHANGED");
        // Every change is relayed, including repeats.
        assertEquals(2, changes.size());
    }

    @Test
    public void remoteConfigIsDownloadedCachedAndAnnounced() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote", exchange -> {
            byte[] body = "{\"System\":{\"SessionEndConfig\":{\"Timeout\":30}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            HyperDataStore.init(app, ProcessMode.SINGLE_PROCESS);
            AppContextProvider.getInstance().init(app, null, null);
            // an earlier download moved the remote config to this machine
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote";
            try (FileOutputStream out = new FileOutputStream(ConfigStore.getCacheFile(app))) {
                out.write(("{\"libCommons\":{\"RemoteConfig\":{\"PlistUrl\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
            }
            // Stamps the cache with this build's version code, as RemoteConfigFile and TestConfig
            // also do.
            ConfigStorage.getFrameworkConfigStore().putLong("hs.commons.config.remote.file.url.version", AppInfo.getVersionCode());
            // Initialises again so that the store reads the cache file just written.
            AppContextProvider.getInstance().init(app, null, null);
            assertEquals(url, ConfigStore.getString("libCommons", "RemoteConfig", "PlistUrl"));
            // The cache has no Timeout, so the shipped 10 still shows through beneath it.
            assertEquals(10, ConfigStore.getInt(0, "System", "SessionEndConfig", "Timeout"));

            Map<String, Params> events = new HashMap<>();
            // The listeners are added before onCreate, which starts the download.
            EventBus.addListener("hs.commons.config.CONFIG_CHANGED", (name, params) -> events.put(name, params));
            EventBus.addListener("hs.commons.config.CONFIG_LOAD_FINISHED", (name, params) -> events.put(name, params));
            AppContextProvider.getInstance().onCreate();
            // Events may be posted to the main looper, so it is idled while polling for up to
            // about 30 s.
            for (int i = 0; i < 3000 && !events.containsKey("hs.commons.config.CONFIG_LOAD_FINISHED"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertTrue(events.containsKey("hs.commons.config.CONFIG_CHANGED"));
            assertTrue(events.get("hs.commons.config.CONFIG_LOAD_FINISHED").getBoolean("hs.IS_SUCCESS", false));
            // The downloaded 30 replaces the shipped 10.
            assertEquals(30, ConfigStore.getInt(0, "System", "SessionEndConfig", "Timeout"));
            // Shipped keys that are absent from the download remain readable.
            assertTrue(ConfigStore.getBoolean(false, "Application", "FeatureSwitch", "ESEnable"));
        } finally {
            server.stop(0);
        }
    }
}
