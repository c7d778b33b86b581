/*
 * Creates key-value stores backed by Android SharedPreferences, with one private file per store
 * name opened through the context held by AppContext. Reads return the supplied default when a key
 * is absent. Each put opens an editor, writes one value and applies it asynchronously, so the new
 * value can be read at once while the disk write happens later.
 */
package net.vallara.land.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.app.AppContext;

public class DefaultStorageFactory implements StorageFactory {

    private class SharedPreferencesStorage implements Storage {

        protected SharedPreferences prefs;

        private List<Object> cache = new CopyOnWriteArrayList<>();

        private SharedPreferencesStorage(String name) {
            // AppContext must already hold a context, since the preferences file is opened when
            // the store is created.
            prefs = AppContext.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }


        @Override
        public int getInt(String key, int defValue) {
            // A key stored under another type makes this throw ClassCastException instead of
            // returning the default.
            return prefs.getInt(key, defValue);
        }

        @Override
        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        @Override
        public void putInt(String key, int value) {
            prefs.edit().putInt(key, value).apply();
        }

        @Override
        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public Storage createStorage(String name) {
        return new SharedPreferencesStorage(name);
    }

}
