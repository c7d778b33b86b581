package net.vallara.autopilot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * What Autopilot keeps between starts, in the preference file PREFS_AUTO_PILOT.
 */
public class LocalStore {
    private static SharedPreferences prefs(Context context) {
        // Every method here reads and writes this one private file, so keys must stay unique
        // across the whole class.
        return context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);
    }

    private static String load(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void save(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes the file later, so a read right
        // after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean isRtotInitialized(Context context) {
        return prefs(context).getBoolean("rtot_initialized", false);
    }

    public static void markRtotInitialized(Context context) {
        prefs(context).edit().putBoolean("rtot_initialized", true).apply();
    }

    public static String loadAdvertisingId(Context context) {
        return load(context, "advertising_id");
    }

    public static void saveAdvertisingId(Context context, String id) {
        save(context, "advertising_id", id);
    }

    public static String loadCustomerUserId(Context context) {
        return load(context, "customer_user_id");
    }

    public static void saveCustomerUserId(Context context, String id) {
        save(context, "customer_user_id", id);
    }

    public static void saveGdprConsent(Context context, boolean granted) {
        prefs(context).edit().putBoolean("prefs_key_is_gdpr_consent_granted", granted).apply();
    }

    /**
     * Audience properties as a JSON object text, the fetched config and the case picked for each of
     * its topics.
     */
    public static String loadJson(Context context, String key) {
        // A missing key reads as "{}", an empty object, never as null.
        return prefs(context).getString(key, "{}");
    }

    /**
     * The user's test segment, 0 to 99, drawn once.
     */
    public static int getSegment(Context context) {
        // The segment is drawn only when absent, so it stays fixed across starts.
        if (!prefs(context).contains("ap_segment")) {
            prefs(context).edit().putInt("ap_segment", new Random().nextInt(100)).apply();
        }
        // The default 0 is never used once the put above has run, because apply updates memory
        // first.
        return prefs(context).getInt("ap_segment", 0);
    }

    public static int nextSessionId(Context context) {
        // Counting starts from 0, so the first id is 1 and 0 stays free to mean "no session".
        int id = prefs(context).getInt("session_id", 0) + 1;
        prefs(context).edit().putInt("session_id", id).apply();
        return id;
    }
}
