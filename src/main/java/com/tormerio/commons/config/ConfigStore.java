package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.Params;
import com.tormerio.commons.utils.PlistLoader;

import net.vallara.hyperdata.MapListener;
import net.vallara.land.utils.MapUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's config: the asset the application names, with the downloaded remote config laid over
 * it. Values are read along a key path.
 */
public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();
    /**
     * Always replaced whole by load and never edited in place. Readers on any thread see the old
     * map or the new one, never a mix.
     */
    private static volatile Map<String, Object> configMap = Collections.emptyMap();
    private static Context context;
    private static RemoteConfigTimer timer;

    public static ConfigStore getInstance() {
        return instance;
    }

    /**
     * The application names its config file (getConfigFileName); without that method the name
     * follows the build: config-d.ya when debuggable, config-r.ya otherwise.
     */
    static String getConfigFileName(Context context) {
        try {
            // Reflection on the application's class: a public no-argument getConfigFileName
            // decides the name.
            return (String) context.getClass().getMethod("getConfigFileName").invoke(context);
        } catch (ReflectiveOperationException e) {
            return InsightLog.checkDebuggable() ? "config-d.ya" : "config-r.ya";
        }
    }

    /**
     * Reads the config; values are there from this call on.
     */
    public static synchronized void init(Context ctx) {
        context = ctx;
        // The context is kept for the reloads run from the download listener.
        load();
    }

    /**
     * Starts the timed download of the remote config; each finished download is read again and
     * announced on the EventBus.
     */
    public static synchronized void startRemoteRefresh() {
        // Only the first call subscribes and starts the timer.
        if (timer != null) {
            return;
        }
        ConfigStorage.getEventHub().subscribe("notify_download_finish", new MapListener() {
            @Override
            public void onMapChanged(String eventName, Map<String, String> data) {
                // Only a changed download is read again. Every finish, failed or unchanged, is
                // still announced with CONFIG_LOAD_FINISHED.
                boolean changed = Boolean.parseBoolean(data.get("isDataChange"));
                boolean success = Boolean.parseBoolean(data.get("isSuccess"));
                if (changed) {
                    load();
                    EventBus.sendEvent("hs.commons.config.CONFIG_CHANGED");
                }
                Params params = new Params();
                params.putBoolean("hs.IS_SUCCESS", success);
                // Tells listeners whether a downloaded config is on disk.
                params.putBoolean("EXTRA_CONFIG_PERMANENT", getCacheFile(context).exists());
                EventBus.sendEvent("hs.commons.config.CONFIG_LOAD_FINISHED", params);
            }
        });
        // The listener is subscribed before the timer exists, so no finished download goes
        // unheard.
        timer = new RemoteConfigTimer();
        timer.init(context, false);
    }

    static void refresh() {
        // Before startRemoteRefresh there is no timer and nothing happens.
        if (timer != null) {
            timer.refresh(false);
        }
    }

    static File getCacheFile(Context context) {
        return new File(context.getFilesDir(), ConfigStorage.CONFIG_FILE_NAME);
    }

    private static void load() {
        // Built in a fresh map and published only at the end, so readers never see half a load.
        Map<String, Object> map = new LinkedHashMap<>();
        Map<String, Object> local = PlistLoader.loadFromAssets(context.getAssets(), getConfigFileName(context));
        // With no asset map, only remote values remain.
        if (local != null) {
            map.putAll(local);
        }
        File cache = getCacheFile(context);
        // After a config version change the cached download is skipped and only asset values are
        // used.
        if (cache.exists() && !ConfigStorage.isConfigVersionChanged()) {
            Map<String, Object> remote = PlistLoader.loadFromFile(cache);
            if (remote != null) {
                merge(map, remote);
            }
        }
        configMap = map;
    }

    /**
     * Remote values replace local ones; maps present in both are merged key by key.
     */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            // Example: local {Ads:{A:1,B:2}} with remote {Ads:{B:3}} gives {Ads:{A:1,B:3}}. A
            // remote non-map replaces a local map whole.
            if (old instanceof Map && entry.getValue() instanceof Map) {
                // Copied so the map loaded from the asset is not changed.
                Map<String, Object> both = new LinkedHashMap<>((Map<String, Object>) old);
                merge(both, (Map<String, Object>) entry.getValue());
                into.put(entry.getKey(), both);
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static Map<String, ?> getConfigMap() {
        return configMap;
    }

    public static Object getValue(String dottedPath) {
        // Dots separate keys: "libFramework.Alert.Title" reads the same value as the path
        // libFramework, Alert, Title.
        return MapUtils.getValue(configMap, dottedPath.split("\\."));
    }

    public static int getInt(int defaultValue, String... path) {
        return MapUtils.getIntOr(configMap, defaultValue, path);
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        return MapUtils.getBooleanOr(configMap, defaultValue, path);
    }

    public static String getString(String... path) {
        return MapUtils.getString(configMap, path);
    }

    public static String optString(String defaultValue, String... path) {
        return MapUtils.getStringOr(configMap, defaultValue, path);
    }

    /**
     * Null when the path holds no list.
     */
    public static List getList(String... path) {
        Object value = MapUtils.getValue(configMap, path);
        return value instanceof List ? (List) value : null;
    }

    /**
     * Null when the path holds no map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        Object value = MapUtils.getValue(configMap, path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
