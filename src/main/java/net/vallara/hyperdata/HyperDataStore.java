/*
 * Static entry point that hands out key-value stores, a memory store, a structure store and an
 * event hub, each chosen by the process mode given to init. init must run first: it records the
 * context and mode once and starts MMKV, and until then every mode-dependent getter returns null.
 * The store getters build a new wrapper on every call, while the event hub is created on first
 * request and then reused. Every method synchronizes on the class, so init and the getters never
 * interleave.
 */
package net.vallara.hyperdata;

import android.content.Context;

import net.vallara.hyperdata.event.LocalEventHub;
import net.vallara.hyperdata.event.MultiProcessBroadcastHub;
import net.vallara.hyperdata.store.MultiProcessKeyValueStore;
import net.vallara.hyperdata.store.MultiProcessMemoryStore;
import net.vallara.hyperdata.store.SingleProcessKeyValueStore;
import net.vallara.hyperdata.store.SingleProcessMemoryStore;
import net.vallara.hyperdata.store.mmkv.MMKVMemoryStorage;
import net.vallara.hyperdata.store.mmkv.MMKVStorage;
import net.vallara.hyperdata.structure.HyperStructureImpl;

public class HyperDataStore {

    public enum ProcessMode {
        SINGLE_PROCESS(0), MULTI_PROCESS(1);
        private final int value;
        ProcessMode(int value){
            this.value = value;
        }
    }

    private static Context context;
    private static ProcessMode mode;
    private static EventHub eventHub;

    public synchronized static KeyValueStore getStore(String name) {
        if(mode == ProcessMode.MULTI_PROCESS) {
            return new MultiProcessKeyValueStore(context, name);
        }else if(mode == ProcessMode.SINGLE_PROCESS){
            return new SingleProcessKeyValueStore(context, name);
        }
        return null;
    }

    public synchronized static KeyValueStore getDefaultStore() {
        if(mode == ProcessMode.MULTI_PROCESS) {
            return new MultiProcessKeyValueStore(context, "multi_process_hyper_store_default_mmkv_file");
        }else if(mode == ProcessMode.SINGLE_PROCESS){
            return new SingleProcessKeyValueStore(context, "single_process_hyper_store_default_mmkv_file");
        }
        return null;
    }


    /**
     * A second call throws because the check is on the stored context. Both initialize calls reach
     * the same guarded flag in MMKVInitializer, so MMKV is started only once.
     */
    public synchronized static void init(Context context, ProcessMode mode) {
        if(HyperDataStore.context == null) {
            HyperDataStore.context = context;
            HyperDataStore.mode = mode;
            MMKVStorage.initialize(context);
            MMKVMemoryStorage.initialize(context);
        }else{
            throw new IllegalStateException("HyperDataStore already initialized ");
        }
    }

    public synchronized static MemoryStore getMemoryStore() {
        if(mode == ProcessMode.MULTI_PROCESS) {
            // Both branches request a block of 1024 * 1024 = 1,048,576 bytes. The memory storage
            // keeps a single instance per process, so only the size from the first request takes
            // effect.
            return new MultiProcessMemoryStore(context, 1024 * 1024);
        }else if(mode == ProcessMode.SINGLE_PROCESS){
            return new SingleProcessMemoryStore(context, 1024 * 1024);
        }
        return null;
    }

    public synchronized static HyperStructure getStructure() {
        return new HyperStructureImpl(context);
    }

    public synchronized static EventHub getEventHub() {
        if(eventHub == null) {
            if(mode == ProcessMode.MULTI_PROCESS) {
                eventHub = new MultiProcessBroadcastHub(context);
            }else if(mode == ProcessMode.SINGLE_PROCESS){
                eventHub = new LocalEventHub();
            }
        }
        return eventHub;
    }
}
