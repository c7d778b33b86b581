/*
 * Builds a Storage for a name; StorageManager caches what it returns.
 */
package net.vallara.land.storage;

public interface StorageFactory {
    Storage createStorage(String name);
}
