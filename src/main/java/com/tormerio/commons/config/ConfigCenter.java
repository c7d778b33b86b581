package com.tormerio.commons.config;

/**
 * The app's config (ConfigStore) under the names these callers use.
 */
public class ConfigCenter {
    private static final ConfigCenter instance = new ConfigCenter();

    public static ConfigCenter getInstance() {
        return instance;
    }

    public int getInt(int defaultValue, String[] path) {
        return ConfigStore.getInt(defaultValue, path);
    }

    /**
     * Takes no default; callers test the result with TextUtils.isEmpty.
     */
    public String getString(String... path) {
        return ConfigStore.getString(path);
    }

    /**
     * Downloads the remote config now.
     */
    public void refreshConfig() {
        // Does nothing before ConfigStore.startRemoteRefresh.
        ConfigStore.refresh();
    }
}
