/*
 * Cross-process lock built on the structure store. acquire succeeds when the key has no entry or
 * its timeout has passed, and release deletes the entry so others can acquire at once.
 */
package net.vallara.hyperdata.support;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStructure;

public class NamedLock {
    private String key;
    private long timeoutMillis;
    private HyperStructure store;

    public NamedLock(String key, long timeoutMillis) {
        this.key = key;
        this.timeoutMillis = timeoutMillis;
        store = HyperDataStore.getStructure();
    }

    public boolean acquire() {
        return store.save(key, "PLockValue", timeoutMillis);
    }

    public void release() {
        store.clear(key);
    }
}
