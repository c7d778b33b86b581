/*
 * Typed key-value store with int, long and boolean getters that take a fallback value, and
 * matching setters.
 */
package net.vallara.land.storage;

public interface Storage {

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    boolean getBoolean(String key, boolean defValue);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);
}
