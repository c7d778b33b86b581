/*
 * Typed key-value contract in which each getter takes the value to return when the key holds
 * nothing. contains and remove each act on a single key.
 */
package net.vallara.hyperdata;

public interface KeyValueStore {

    void remove(String key);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    boolean contains(String key);

    boolean getBoolean(String key, boolean defaultValue);

}
