/*
 * Memory store for multi-process mode, backed by the process-wide MMKV ashmem instance opened
 * under a fixed name. Ints, longs and booleans pass straight through. Maps are written as JSON
 * text by MapJsonCodec and parsed back on read, so each map lives under a single string entry. The
 * size argument matters only for the first memory store opened in the process, because the
 * underlying instance is shared.
 */
package net.vallara.hyperdata.store;

import android.content.Context;

import net.vallara.hyperdata.MemoryStore;
import net.vallara.hyperdata.store.mmkv.MMKVMemoryStorage;
import net.vallara.hyperdata.support.MapJsonCodec;

import java.util.Map;

public class MultiProcessMemoryStore implements MemoryStore {

    private MMKVMemoryStorage storage;
    private Context context;

    public MultiProcessMemoryStore(Context context, int maxBlockSizeInByte) {
        this.context = context;
        openStorage(maxBlockSizeInByte);
    }

    private void openStorage(int size) {
        storage = MMKVMemoryStorage.open(context, "multi_process_hyper_store_default_mmkv_memory", size);
    }

    public String getString(String key, String defaultValue) {
        return storage.getString(key, defaultValue);
    }

    @Override
    public Map<String, String> getMap(String key) {
        // A missing key reaches the codec as an empty string, not as null.
        return MapJsonCodec.fromJson(getString(key, ""));
    }

    @Override
    public void putInt(String key, int value) {
        storage.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        storage.putLong(key, value);
    }

    @Override
    public void putMap(String key, Map<String, String> map) {
        putString(key, MapJsonCodec.toJson(map));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return storage.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return storage.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        storage.putString(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return storage.getBoolean(key, defaultValue);
    }

}
