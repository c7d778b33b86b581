/*
 * Memory store for single-process mode, backed by the same process-wide MMKV ashmem instance that
 * all memory stores share, opened under a fixed name. Scalar values go directly to the storage.
 * Maps are serialized to JSON text by MapJsonCodec on write and decoded on read, so each map
 * occupies one string entry. The block size passed in applies only if this is the first memory
 * store opened in the process.
 */
package net.vallara.hyperdata.store;

import android.content.Context;

import net.vallara.hyperdata.MemoryStore;
import net.vallara.hyperdata.store.mmkv.MMKVMemoryStorage;
import net.vallara.hyperdata.support.MapJsonCodec;

import java.util.Map;

public class SingleProcessMemoryStore implements MemoryStore {

    private MMKVMemoryStorage storage;
    private Context context;

    public SingleProcessMemoryStore(Context context, int maxBlockSizeInByte) {
        this.context = context;
        openStorage(maxBlockSizeInByte);
    }

    private void openStorage(int size) {
        storage = MMKVMemoryStorage.openSingleProcess(context, "single_process_hyper_store_default_mmkv_memory", size);
    }

    public String getString(String key, String defaultValue) {
        return storage.getString(key, defaultValue);
    }

    @Override
    public Map<String, String> getMap(String key) {
        // When nothing is stored under the key, an empty string is handed to the codec instead of
        // null.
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
