package net.vallara.hyperdata.store.mmkv;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

/**
 * Double-checked lock, so MMKV.initialize and the log level setting run once per process even when
 * called from several threads.
 */
public abstract class MMKVInitializer {

    private static volatile boolean initialized = false;

    public static void initialize(Context context) {
        if (initialized == true) {
            return;
        }
        synchronized (MMKVInitializer.class) {
            if (initialized == true) {
                return;
            }
            // The flag is set after the calls, so no caller goes on before MMKV is ready, and if
            // initialize throws, a later call tries again.
            MMKV.initialize(context);
            MMKV.setLogLevel(MMKVLogLevel.LevelNone);
            initialized = true;
        }
    }

}
