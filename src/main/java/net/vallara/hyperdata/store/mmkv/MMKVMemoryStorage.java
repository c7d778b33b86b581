/*
 * Wraps a single process-wide MMKV ashmem instance that every MMKVMemoryStorage object shares. The
 * instance is created on the first construction using double-checked locking. Each object adds its
 * own name as a key prefix, so stores opened under different names share the instance without key
 * clashes. Writes check MMKV's boolean result and, when it is false, notify every registered
 * ErrorListener. Reads pass straight through with the caller's default. The first opener fixes the
 * mode and size, and later open or openSingleProcess calls reuse that instance.
 */
package net.vallara.hyperdata.store.mmkv;

import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.CopyOnWriteArrayList;

public class MMKVMemoryStorage extends MMKVInitializer {

    private Context context;
    private String name;
    /**
     * Volatile so the unsynchronized null check sees a fully published instance. Later
     * constructors skip creation even when they request another mode or size.
     */
    private volatile static MMKV sharedInstance;

    private static CopyOnWriteArrayList<ErrorListener>listeners = new CopyOnWriteArrayList<>();

    private MMKVMemoryStorage(Context context, String name, int mode, int size) {
        this.context = context;
        this.name = name;
        Log.e("MMKVMemory", "mmkv init start");
        long time = System.currentTimeMillis();
        if (sharedInstance == null) {
            synchronized (MMKVMemoryStorage.class) {
                if (sharedInstance == null) {
                    sharedInstance = MMKV.mmkvWithAshmemID(context, name, size, mode,null);
                    // fall back when the ashmem instance could not be created
                    if(sharedInstance == null) {
                        sharedInstance = MMKV.mmkvWithAshmemID(context, name,size,MMKV.SINGLE_PROCESS_MODE,null);
                    }
                }
            }
        }
        // Both log lines are written at error level on every construction, including when the
        // shared instance already existed.
        Log.e("MMKVMemory", "mmkv init end  time = " + (System.currentTimeMillis() - time));
    }

    private String prefixedKey(String key) {
        // For example, name "store" and key "count" give "store_framework_count".
        return name + "_framework_" + key;
    }

    public static MMKVMemoryStorage open(Context context, String name, int maxSizeInByte) {
        return new MMKVMemoryStorage(context, name, MMKV.MULTI_PROCESS_MODE, maxSizeInByte);
    }

    private void notifyFailure(String key, Object value) {
        // The message carries the unprefixed key and the value's string form.
        for(ErrorListener listener: listeners){
            listener.onError(new Exception("mmkv storage name:" + name + " set key"+key+" value" +value+ " failed. Please call HSMMKV.setMemorySize(int size) to set larger size"));
        }
    }

    /**
     * The listener hears the failed writes of every memory storage in the process.
     */
    public static void addErrorListener(ErrorListener listener) {
        listeners.add(listener);
    }

    public static MMKVMemoryStorage openSingleProcess(Context context, String name, int maxSizeInByte) {
        return new MMKVMemoryStorage(context, name, MMKV.SINGLE_PROCESS_MODE, maxSizeInByte);
    }

    public int getInt(String key, int defaultValue) {
        return sharedInstance.decodeInt(prefixedKey(key), defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sharedInstance.decodeLong(prefixedKey(key), defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return sharedInstance.decodeString(prefixedKey(key), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedInstance.decodeBool(prefixedKey(key), defaultValue);
    }

    public void putInt(String key, int value) {
        if(!sharedInstance.encode(prefixedKey(key), value)) {
            notifyFailure(key, value);
        }
    }

    public void putLong(String key, long value) {
        if(!sharedInstance.encode(prefixedKey(key), value)) {
            notifyFailure(key, value);
        }
    }

    public void putString(String key, String value) {
        if(!sharedInstance.encode(prefixedKey(key), value)) {
            notifyFailure(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        if(!sharedInstance.encode(prefixedKey(key), value)) {
            notifyFailure(key, value);
        }
    }
}
