/*
 * Converts a string map to a JSON object string and back, which lets event data travel inside
 * broadcast intents.
 */
package net.vallara.hyperdata.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapJsonCodec {

    public static String toJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static Map<String, String> fromJson(String json) {
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(json);

            Iterator<?> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                result.put(key, jsonObj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
