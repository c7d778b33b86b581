package net.vallara.uniform;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;

import java.util.Map;

/**
 * Moves values the app kept in SharedPreferences files into the shared stores of the same name,
 * once: a value already in the store wins, and the old file is cleared.
 */
public class PrefsMigrator {
    private static final String[] STORES = {"framework_session", "framework_application", "HSGdprConsent"};

    public static void migrateLegacyPreferences(Application application) {
        for (String name : STORES) {
            SharedPreferences prefs = application.getSharedPreferences(name, Context.MODE_PRIVATE);
            // An empty file has nothing to move, so its store is never opened for it.
            if (prefs.getAll().isEmpty()) {
                continue;
            }
            KeyValueStore store = HyperDataStore.getStore(name);
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // A key the store already holds keeps the store's value; the old value is lost
                // when the file is cleared below.
                if (store.contains(key)) {
                    continue;
                }
                // Only these five types are carried over; any other value is still cleared with
                // the file.
                if (value instanceof Integer) {
                    store.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    store.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    store.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    store.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    store.putString(key, (String) value);
                }
            }
            // commit writes synchronously, so the file is empty when this returns and later runs
            // skip it at the isEmpty check.
            prefs.edit().clear().commit();
        }
    }
}
