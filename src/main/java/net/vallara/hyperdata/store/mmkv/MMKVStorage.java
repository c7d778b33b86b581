/*
 * Thin wrapper over a named MMKV instance, which mmkvWithID opens in multi-process or
 * single-process mode through the two factories. Unlike the memory storage, each object holds its
 * own MMKV reference, and keys are used without a prefix. Reads return the caller's default when
 * nothing is stored. Writes discard the boolean that encode returns and make no listener call.
 */
package net.vallara.hyperdata.store.mmkv;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class MMKVStorage extends MMKVInitializer {

    private Context context;
    private String name;
    private MMKV mmkv;

    private MMKVStorage(Context context, String name, int mode) {
        this.context = context;
        this.name = name;
        // The context is stored but not passed here. MMKV has to be initialized already, through
        // MMKVInitializer.initialize, before this lookup runs.
        mmkv = MMKV.mmkvWithID(name, mode);
    }

    // mode 2: multi-process
    public static MMKVStorage open(Context context, String name) {
        return new MMKVStorage(context, name, MMKV.MULTI_PROCESS_MODE);
    }

    // mode 1: single process
    public static MMKVStorage openSingleProcess(Context context, String name) {
        return new MMKVStorage(context, name, MMKV.SINGLE_PROCESS_MODE);
    }

    public float getFloat(String key, float defaultValue) {
        return mmkv.decodeFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mmkv.decodeInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mmkv.decodeLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return mmkv.decodeString(key, defaultValue);
    }

    public boolean contains(String key) {
        return mmkv.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mmkv.decodeBool(key, defaultValue);
    }

    public void remove(String key) {
        mmkv.remove(key);
    }

    public void putFloat(String key, float value) {
        mmkv.encode(key, value);
    }

    public void putInt(String key, int value) {
        mmkv.encode(key, value);
    }

    public void putLong(String key, long value) {
        mmkv.encode(key, value);
    }

    public void putString(String key, String value) {
        mmkv.encode(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mmkv.encode(key, value);
    }

}
