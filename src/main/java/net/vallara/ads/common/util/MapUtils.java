package net.vallara.ads.common.util;

import java.util.List;
import java.util.Map;

/**
 * Typed reads along a key path in nested config maps; a missing or mistyped value gives the
 * default.
 */
public class MapUtils {

    /**
     * An empty path returns the map itself; a key reached through a non-map value gives null.
     */
    public static Object getValue(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public static Map<String, ?> getMap(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public static List getList(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof List ? (List) value : null;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean def, String... path) {
        Object value = getValue(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A string reads true only for "true" in any case; any other string gives false, not the
        // default.
        return value instanceof String ? Boolean.parseBoolean((String) value) : def;
    }

    public static int getInt(Map<String, ?> map, int def, String... path) {
        Object value = getValue(map, path);
        // Any number is cut to an int, so 2.9 reads as 2; a numeric string gives the default.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public static float getFloat(Map<String, ?> map, float def, String... path) {
        Object value = getValue(map, path);
        return value instanceof Number ? ((Number) value).floatValue() : def;
    }

    public static String getString(Map<String, ?> map, String def, String... path) {
        Object value = getValue(map, path);
        return value instanceof String ? (String) value : def;
    }
}
