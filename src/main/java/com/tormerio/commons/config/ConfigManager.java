package com.tormerio.commons.config;

import java.util.List;

/**
 * The app's config (ConfigStore) under the names these callers use.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public String getString(String... path) {
        return ConfigStore.getString(path);
    }

    public String optString(String defaultValue, String[] path) {
        return ConfigStore.optString(defaultValue, path);
    }

    /**
     * The opt and get names here reach the same store; each default applies when the path holds no
     * value of that type.
     */
    public boolean optBoolean(boolean defaultValue, String[] path) {
        return ConfigStore.getBoolean(defaultValue, path);
    }

    public int getInteger(int defaultValue, String... path) {
        return ConfigStore.getInt(defaultValue, path);
    }

    public List getList(String... path) {
        return ConfigStore.getList(path);
    }
}
