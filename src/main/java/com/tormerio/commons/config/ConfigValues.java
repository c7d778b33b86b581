package com.tormerio.commons.config;

/**
 * The app's config (ConfigStore) under the name this caller uses.
 */
public class ConfigValues {

    public static String optString(String defaultValue, String... path) {
        // The default comes first, then the key path, as in Config.getString.
        return ConfigStore.optString(defaultValue, path);
    }
}
