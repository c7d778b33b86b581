/*
 * Forwarding adapter that opens the named MMKV storage in single-process mode; HyperDataStore
 * returns it when init was given SINGLE_PROCESS. The constructor opens the storage immediately,
 * and each method then makes one delegated call with the same key and value or default. A new
 * wrapper is built on each getStore call, so many wrappers can point at one name, and each holds
 * its own MMKVStorage reference.
 */
package net.vallara.hyperdata.store;

import android.content.Context;

import net.vallara.hyperdata.KeyValueStore;
import net.vallara.hyperdata.store.mmkv.MMKVStorage;

public class SingleProcessKeyValueStore implements KeyValueStore {

    private MMKVStorage storage;
    private Context context;
    private String name;

    public SingleProcessKeyValueStore(Context context, String name) {
        this.context = context;
        this.name = name;
        openStorage(name);
    }

    private void openStorage(String name) {
        // The stored context is not used by the MMKV lookup, which depends only on the name and
        // mode.
        storage = MMKVStorage.openSingleProcess(context, name);
    }

    @Override
    public void remove(String key) {
        storage.remove(key);
    }

    @Override
    public void putFloat(String key, float value) {
        storage.putFloat(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        storage.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        storage.putLong(key, value);
    }

    /**
     * The lock is this wrapper object, so it orders string reads and writes only between callers
     * that share this instance. Separate wrappers for the same name are not ordered against each
     * other.
     */
    @Override
    public synchronized void putString(String key, String value) {
        storage.putString(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return storage.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return storage.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return storage.getLong(key, defaultValue);
    }

    @Override
    public synchronized String getString(String key, String defaultValue) {
        return storage.getString(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return storage.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return storage.getBoolean(key, defaultValue);
    }

}
