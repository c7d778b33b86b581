package com.tormerio.commons.config;

import java.util.Map;

/**
 * The app's config (ConfigStore) under the names these callers use; getString takes its default
 * first.
 */
public class Config {

    public static int getInteger(int defaultValue, String... path) {
        return ConfigStore.getInt(defaultValue, path);
    }

    /**
     * The default comes first, then the key path. getMap has no default and gives null when the
     * path holds no map.
     */
    public static String getString(String defaultValue, String... path) {
        return ConfigStore.optString(defaultValue, path);
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        return ConfigStore.getBoolean(defaultValue, path);
    }

    public static Map<String, ?> getMap(String... path) {
        return ConfigStore.getMap(path);
    }
}
