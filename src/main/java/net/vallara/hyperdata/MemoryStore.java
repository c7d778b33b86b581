/*
 * Contract for storing ints, longs, booleans and string maps, where each typed getter takes a
 * fallback value.
 */
package net.vallara.hyperdata;

import java.util.Map;

public interface MemoryStore {

    Map<String, String> getMap(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putMap(String key, Map<String, String> map);

    void putBoolean(String key, boolean value);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
