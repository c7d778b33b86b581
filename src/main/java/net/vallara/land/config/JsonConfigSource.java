/*
 * Reads a JSON file from the app assets once, in the constructor, into a tree of maps, lists,
 * booleans, numbers and strings, and serves it as config values. readValue peeks at the next token
 * and recurses through readObject and readArray. If the file cannot be opened or parsed, values
 * stays null and getValues returns an empty map instead.
 */
package net.vallara.land.config;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vallara.land.app.AppContext;
import net.vallara.land.utils.Logger;

/**
 * Config source read from a JSON file in the assets
 */
public class JsonConfigSource extends AbstractConfigObserver {
    private String fileName;
    private Map<String, ?> values;
    private static JsonConfigSource current;

    public JsonConfigSource(String fileName) {
        this.fileName = fileName;
        values = loadConfig();
        current = this;
    }

    /**
     * A JSON null, or any token not listed, reaches the throw, which ends the whole load through
     * loadConfig's catch.
     */
    private static Object readValue(JsonReader reader) throws IOException, IllegalStateException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT:
                return readObject(reader);
            case BEGIN_ARRAY:
                return readArray(reader);
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // Numbers are read as text and tried as int first: "42" gives Integer 42, while
                // "3.5" or "3000000000" falls back to Double; if both fail the caller drops the
                // value.
                String originNumber = reader.nextString();
                try {
                    return Integer.parseInt(originNumber);
                } catch (NumberFormatException e) {
                    try {
                        return Double.parseDouble(originNumber);
                    } catch (NumberFormatException ee) {
                        return null;
                    }
                }
            case STRING:
                return reader.nextString();
        }
        throw new IllegalStateException("Invalid jsonToke : " + token);
    }

    private static Map readObject(JsonReader reader) throws IOException, IllegalStateException {
        // LinkedHashMap keeps keys in file order; for a duplicate key the later value replaces the
        // earlier one.
        Map result = new LinkedHashMap();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Object value = readValue(reader);
            if (value != null) {
                result.put(name, value);
            }
        }
        reader.endObject();
        return result;
    }

    private static List readArray(JsonReader reader) throws IOException, IllegalStateException {
        List result = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = readValue(reader);
            if (value != null) {
                result.add(value);
            }
        }
        reader.endArray();
        return result;
    }

    private Map<String, ?> loadConfig() {
        JsonReader reader = null;
        try {
            // The root value must be a JSON object for the cast to Map to succeed; a missing
            // AppContext provider throws a RuntimeException that this catch does not handle.
            reader = new JsonReader(new InputStreamReader(AppContext.getInstance().getContext().getAssets().open(fileName), "UTF-8"));
            return (Map) readValue(reader);
        } catch (IOException | IllegalStateException e) {
            Logger.errorTagged(getClass().getName(), "Read config file failed for " + fileName + "error:" + e.getLocalizedMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    @Override
    public Map<String, ?> getValues() {
        // A new empty map on each call after a failed load, so callers never receive null.
        if (values == null) {
            return new HashMap<>();
        }
        return values;
    }
}
