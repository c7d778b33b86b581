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
            // The flag is set before the calls, so if initialize throws, later calls will not try
            // again.
            initialized = true;
            MMKV.initialize(context);
            MMKV.setLogLevel(MMKVLogLevel.LevelNone);
        }
    }

}
