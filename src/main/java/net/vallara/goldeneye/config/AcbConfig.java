package net.vallara.goldeneye.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.MapUtils;

/**
 * The ads library's view of the app's config: typed reads along a key path, with the default when
 * a value is missing or reading is disabled. Values put at run time are read before the config's.
 */
public class AcbConfig {
    private final Map<String, ?> values;
    private final Map<String, Object> putValues = new HashMap<>();
    private final List<ConfigChangeListener> listeners = new ArrayList<>();
    /**
     * volatile, so setEnabled on one thread is seen by readers on other threads.
     */
    private volatile boolean enabled = true;

    public AcbConfig(Map<String, ?> values) {
        // A null map reads as empty, so every getter returns its default.
        this.values = values != null ? values : new HashMap<String, Object>();
    }

    private Object get(String... keys) {
        // While disabled, every getter returns its default and getMap returns an empty map.
        if (!enabled) {
            return null;
        }
        // Values put at run time override only one-key paths. putValue("a", 1) changes getInt(0,
        // "a") but not getInt(0, "a", "b").
        if (keys.length == 1) {
            synchronized (putValues) {
                // This uses containsKey, so a null put hides the config's value and the getter
                // returns its default.
                if (putValues.containsKey(keys[0])) {
                    return putValues.get(keys[0]);
                }
            }
        }
        return MapUtils.getValue(values, keys);
    }

    public float getFloat(float def, String... keys) {
        Object value = get(keys);
        return value instanceof Number ? ((Number) value).floatValue() : def;
    }

    public int getInt(int def, String... keys) {
        Object value = get(keys);
        // Any Number converts, so 2.7 gives 2. A numeric string gives def.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public String getString(String def, String... keys) {
        Object value = get(keys);
        return value instanceof String ? (String) value : def;
    }

    public boolean getBoolean(boolean def, String... keys) {
        Object value = get(keys);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * A new empty map when the path holds no map.
     */
    public Map<String, ?> getMap(String... keys) {
        Object value = get(keys);
        return value instanceof Map ? (Map<String, ?>) value : new HashMap<String, Object>();
    }

    public void putValue(String key, Object value) {
        synchronized (putValues) {
            putValues.put(key, value);
        }
    }

    public void addListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
