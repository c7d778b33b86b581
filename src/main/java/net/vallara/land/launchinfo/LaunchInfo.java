package net.vallara.land.launchinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One launch of the app; it is stored as the JSON its toString gives.
 */
public class LaunchInfo {
    public int launchId;
    /**
     * Stays -1 unless set, and is written out as it stands.
     */
    public int appVersionCode = -1;
    public String appVersion;
    public String osVersion;
    public int type;
    public int launchCount;

    /**
     * Only launchId, appVersionCode, appVersion and osVersion are written; type and launchCount
     * are left out.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("launchId", launchId);
            object.put("appVersionCode", appVersionCode);
            // A null value drops the key from the JSON.
            object.put("appVersion", appVersion);
            object.put("osVersion", osVersion);
        } catch (JSONException e) {
            // keys are plain names
        }
        return object.toString();
    }
}
