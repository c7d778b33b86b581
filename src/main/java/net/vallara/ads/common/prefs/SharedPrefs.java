/*
 * Wraps Android SharedPreferences with one lazily created default store and any number of named
 * ones. getInstance builds the default once under a class lock, naming its file with a fixed
 * prefix plus the current process name, so each process keeps a separate file. open builds a new
 * wrapper on every call. Reads go to prefs, and every write goes through the single editor and is
 * applied at once with apply.
 */
package net.vallara.ads.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.ProcessUtils;

public class SharedPrefs {
    private static SharedPrefs instance = null;

    private final SharedPreferences prefs;
    /**
     * One editor is reused for every write; since each put or clear calls apply immediately,
     * changes never wait across calls.
     */
    private final SharedPreferences.Editor editor;

    private SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("goldeneye_pre_" + ProcessUtils.getProcessName(context), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private SharedPrefs(String name) {
        // Named stores use the application context from AcbContext, so open works without a
        // caller-supplied Context.
        prefs = AcbContext.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs(AcbContext.getApplication());
                }
            }
        }
        return instance;
    }

    public static SharedPrefs open(String name) {
        return new SharedPrefs(name);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void clear() {
        // Removes every key in this wrapper's file, not just the keys written through it.
        editor.clear().apply();
    }


    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

}
