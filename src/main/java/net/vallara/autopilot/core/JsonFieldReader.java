package net.vallara.autopilot.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe reads of JSON fields.
 */
public class JsonFieldReader {
    /**
     * The field's text (an object or array as JSON); null when missing or null.
     */
    public static String read(JsonObject json, String key) {
        // A null json reads the same as a missing field.
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A primitive gives its bare text, so 5 becomes "5" with no quotes. Objects and arrays
        // give their JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * Like read, but "" instead of null.
     */
    public static String getString(JsonObject json, String key) {
        String value = read(json, key);
        return value == null ? "" : value;
    }

    public static String stringify(JsonObject json) {
        // A null json gives the text "null".
        return String.valueOf(json);
    }
}
