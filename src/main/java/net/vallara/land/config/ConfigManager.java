/*
 * Process-wide holder of the current config source that reads typed values by key path through
 * MapUtils. Change notices from the source are forwarded to each listener in a copy-on-write list.
 * The first getInstance call builds the JSON source, which reads assets through AppContext, so a
 * provider must be set before then.
 */
package net.vallara.land.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.utils.MapUtils;

/**
 * To manage static configs, can be observed
 */

public class ConfigManager {
    private ConfigSource source;
    private List<ChangeListener> listeners;

    /**
     * Holder idiom: the JVM builds INSTANCE lazily, on the first getInstance call, during class
     * initialization.
     */
    private static class Holder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    private ConfigManager() {
        source = new JsonConfigSource("config.json");
        listeners = new CopyOnWriteArrayList<>();
        registerListener();
    }

    public static ConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    private void registerListener() {
        // setListener replaces the source's single listener, so only the latest forwarder attached
        // to a source runs.
        source.setListener(new ChangeListener() {
            @Override
            public void onChanged() {
                for (ChangeListener listener : listeners) {
                    listener.onChanged();
                }
            }
        });
    }

    public int getInt(int pDefault, String... paths) {
        return MapUtils.getIntOr(getValues(), pDefault, paths);
    }

    public String getString(String pDefault, String... paths) {
        return MapUtils.getStringOr(getValues(), pDefault, paths);
    }

    public String getString(String... paths) {
        return MapUtils.getString(getValues(), paths);
    }

    /**
     * Re-attaching the forwarder keeps existing listeners receiving changes from the new source.
     */
    public void setSource(ConfigSource s) {
        source = s;
        registerListener();
    }

    public Map<String, ?> getValues() {
        return source.getValues();
    }
}
