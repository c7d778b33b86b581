// Stand-in for MMKV (com.tencent.mmkv), whose native library can't load in the JVM: a key-value file per id under
// <filesDir>/mmkv, written through on each change; ashmem instances live in memory and refuse writes past their size.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final Properties values = new Properties();
    private final File file;
    private final int size;

    private MMKV(File file, int size) {
        this.file = file;
        this.size = size;
        if (file != null && file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
            }
        }
    }

    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        return rootDir.getPath();
    }

    public static void setLogLevel(MMKVLogLevel level) {
    }

    public static synchronized MMKV mmkvWithID(String id, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File file = new File(rootDir, id);
        // The mode is ignored, unlike MMKV, where multi-process mode shares the file across
        // processes.
        return instances.computeIfAbsent(file.getPath(), path -> new MMKV(file, 0));
    }

    public static synchronized MMKV mmkvWithAshmemID(Context context, String id, int size, int mode, String cryptKey) {
        // Ignores cryptKey and mode, so nothing is encrypted, unlike MMKV.
        return instances.computeIfAbsent("ashmem:" + id, key -> new MMKV(null, size));
    }

    public synchronized boolean encode(String key, Object value) {
        String text = String.valueOf(value);
        // Counts characters of keys and values, not MMKV's encoded bytes.
        if (size > 0 && usedBytes() + key.length() + text.length() > size) {
            return false;
        }
        values.setProperty(key, text);
        return save();
    }

    public boolean encode(String key, int value) {
        return encode(key, (Object) value);
    }

    public boolean encode(String key, long value) {
        return encode(key, (Object) value);
    }

    public boolean encode(String key, float value) {
        return encode(key, (Object) value);
    }

    public boolean encode(String key, boolean value) {
        return encode(key, (Object) value);
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            remove(key);
            return true;
        }
        return encode(key, (Object) value);
    }

    public int decodeInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(values.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key, long defaultValue) {
        try {
            return Long.parseLong(values.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float decodeFloat(String key, float defaultValue) {
        try {
            return Float.parseFloat(values.getProperty(key));
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    private int usedBytes() {
        int used = 0;
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            used += entry.getKey().toString().length() + entry.getValue().toString().length();
        }
        return used;
    }

    private boolean save() {
        if (file == null) {
            return true;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
