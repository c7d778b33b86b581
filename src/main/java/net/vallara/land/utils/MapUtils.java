package net.vallara.land.utils;

import java.util.Map;

/**
 * Reads values from nested maps along a key path, such as ("libCommons", "Analytics", "FlurryKey").
 */
public class MapUtils {

    /**
     * The value at the end of the path, or null when a key is missing or a step is not a map.
     */
    public static Object getValue(Map<String, ?> map, String... paths) {
        // With no path keys, the map itself is returned.
        Object value = map;
        for (String path : paths) {
            // A null map, or a step that is a list or scalar, gives null.
            if (!(value instanceof Map)) {
                return null;
            }
            // A missing key yields null, which ends the walk on the next step.
            value = ((Map<?, ?>) value).get(path);
        }
        return value;
    }

    public static int getIntOr(Map<String, ?> map, int pDefault, String... paths) {
        Object value = getValue(map, paths);
        if (value instanceof Number) {
            // The fraction is cut off and large values wrap, e.g. 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // "42" gives 42. Texts such as " 42" or "4.5" give the default.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return pDefault;
            }
        }
        return pDefault;
    }

    public static boolean getBooleanOr(Map<String, ?> map, boolean pDefault, String... paths) {
        Object value = getValue(map, paths);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Only "true" in any letter case gives true. Other text, e.g. "yes", gives false, not
            // the default.
            return Boolean.parseBoolean((String) value);
        }
        return pDefault;
    }

    public static String getStringOr(Map<String, ?> map, String pDefault, String... paths) {
        Object value = getValue(map, paths);
        // numbers and booleans are read as their text
        return value == null || value instanceof Map || value instanceof java.util.List ? pDefault : value.toString();
    }

    public static String getString(Map<String, ?> map, String... paths) {
        return getStringOr(map, null, paths);
    }
}
