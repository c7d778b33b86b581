package net.vallara.land.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app version record, stored as its JSON text.
 */
public class AppVersionInfo {
    public int versionCode;
    public String appVersion;
    public String osVersion;

    /**
     * Null when the text is null or not a record.
     */
    public static AppVersionInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Text that is not a JSON object, such as "[]" or "abc", gives null.
            JSONObject object = new JSONObject(json);
            AppVersionInfo info = new AppVersionInfo();
            // A missing versionCode reads as 0.
            info.versionCode = object.optInt("versionCode");
            // A missing appVersion or osVersion reads as null.
            info.appVersion = object.optString("appVersion", null);
            info.osVersion = object.optString("osVersion", null);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null strings are left out, so reading the text back gives null again. Example: 12 and "1.2"
     * become {"versionCode":12,"appVersion":"1.2"}.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("versionCode", versionCode);
            object.put("appVersion", appVersion);
            object.put("osVersion", osVersion);
        } catch (JSONException e) {
            // keys are plain names
        }
        return object.toString();
    }
}
