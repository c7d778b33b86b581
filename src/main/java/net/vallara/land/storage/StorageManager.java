/*
 * Lazily created singleton that hands out one Storage per name, building it through the factory on
 * the first request and returning the cached object afterwards.
 */
package net.vallara.land.storage;

import java.util.HashMap;

public class StorageManager {

    private static class InstanceHolder {
        private static final StorageManager INSTANCE = new StorageManager();
    }

    public static StorageManager getInstance() {
        return StorageManager.InstanceHolder.INSTANCE;
    }

    //name -> Storage
    private HashMap<String, Storage> storages;
    private StorageFactory factory;

    private StorageManager() {
        factory = new DefaultStorageFactory();
    }

    public Storage getStorage(String name) {
        // The class lock covers both the lazy map creation and the check-then-create step, so two
        // threads asking for the same new name get one store.
        synchronized (StorageManager.class) {
            if (storages == null) {
                storages = new HashMap<>();
            }
            Storage temp = storages.get(name);
            if (temp == null) {
                temp = factory.createStorage(name);
                storages.put(name, temp);
            }
            return temp;
        }

    }
}
