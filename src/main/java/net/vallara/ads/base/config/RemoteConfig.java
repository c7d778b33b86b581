/*
 * A static facade over an AcbConfig installed by setConfig. Each getter reads the volatile field
 * once into a local, so the null check and the call use the same config, and it returns the
 * caller's default while no config is set. The class also holds a defaults map and a cached-values
 * map, each replaced as a whole by a setter that ignores null. It keeps its own listener list,
 * which is notified whenever the installed config reports a change.
 */
package net.vallara.ads.base.config;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.goldeneye.config.AcbConfig;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class RemoteConfig {
    /**
     * Volatile, so a config set on one thread is seen by getters running on other threads.
     */
    private static volatile AcbConfig config;

    private static Map<String, ?> defaultValues = new HashMap<>();

    private static Map<String, ?> cachedValues = new HashMap<>();

    public static float getFloat(float def, String... keys) {
        AcbConfig acbConfig = config;
        return acbConfig == null ? def : acbConfig.getFloat(def, keys);
    }

    public static int getInt(int def, String... keys) {
        AcbConfig acbConfig = config;
        return acbConfig == null ? def : acbConfig.getInt(def, keys);
    }

    /**
     * A missing key returns null, not "". A non-String value makes the cast throw, which is
     * reported to Crashlytics, and then "" is returned.
     */
    public static String getCachedString(String key) {
        try {
            return (String) cachedValues.get(key);
        } catch (Throwable ex) {
            try{
                CrashlyticsCore.getInstance().logException(ex);
            }catch (Throwable e){

            }
        }
        return "";
    }

    public static String getString(String def, String... keys) {
        AcbConfig acbConfig = config;
        // Only the config's value is trimmed. A default returned because no config is set comes
        // back as given.
        return acbConfig == null ? def : acbConfig.getString(def, keys).trim();
    }

    public static Map<String, ?> getDefaultValues() {
        return defaultValues;
    }

    public static Map<String, ?> getMap(String... args) {
        AcbConfig acbConfig = config;
        // Returns a new, empty, mutable map on each call while no config is set.
        return acbConfig == null ? new HashMap<String, Object>() : acbConfig.getMap(args);
    }

    public static void putValue(String key, Object value) {
        AcbConfig acbConfig = config;
        if (acbConfig != null) {
            acbConfig.putValue(key, value);
        }
    }

    /**
     * The map is kept by reference, not copied, so later changes to it by the caller are visible
     * here.
     */
    public static void setDefaultValues(Map<String, ?> vd) {
        if (vd != null) {
            defaultValues = vd;
        }
    }

    /**
     * Guarded by its own monitor in add, remove and the change bridge below.
     */
    private static final ArrayList<ConfigChangeListener> listeners = new ArrayList<>();

    /**
     * Adding a listener already in the list, by equals, changes nothing.
     */
    public static void addListener(ConfigChangeListener cl) {
        synchronized (listeners) {
            if (!listeners.contains(cl)) {
                listeners.add(cl);
            }
        }
    }

    public static void removeListener(ConfigChangeListener cl) {
        synchronized (listeners) {
            listeners.remove(cl);
        }
    }

    public static void setConfig(AcbConfig config) {
        RemoteConfig.config = config;

        if (config != null) {
            // The bridge is registered on the given config object, so it stays attached to that
            // object even after another config replaces it.
            config.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    List<ConfigChangeListener> copyListeners;
                    synchronized (listeners) {
                        // The list is copied under the lock and the listeners are called outside
                        // it. Callbacks can then add or remove listeners without a
                        // ConcurrentModificationException and without holding the lock.
                        copyListeners = new ArrayList<>(listeners);
                    }
                    for (ConfigChangeListener l : copyListeners) {
                        l.onConfigChanged();
                    }
                }
            });
        }
    }

    public static void setEnabled(boolean enabled) {
        AcbConfig acbConfig = config;
        if (acbConfig != null) {
            acbConfig.setEnabled(enabled);
        }
    }

    public static boolean getBoolean(boolean def, String... keys) {
        AcbConfig acbConfig = config;
        return acbConfig == null ? def : acbConfig.getBoolean(def, keys);
    }

    /**
     * Returns null when the cached map has no "acbads" entry.
     */
    public static String getAcbAdsSection() {
        return getCachedString("acbads");
    }

    public static void setCachedValues(Map<String, ?> cv) {
        if (cv != null) {
            cachedValues = cv;
        }
    }
}
