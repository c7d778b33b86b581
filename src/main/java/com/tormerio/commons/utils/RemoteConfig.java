/*
 * Reads server signature, hash and encryption settings from a plist asset, looking each up under
 * the path libCommons, RemoteConfig, key. The asset is loaded once, lazily, and shared by every
 * getter.
 */
package com.tormerio.commons.utils;

import com.tormerio.app.framework.AppContextProvider;

import java.util.Map;

/**
 * 加载自身Plist配置文件
 */
public class RemoteConfig {


    private static volatile Map<String, ?> cache = null;
    public static String getServerSigKeyName() {
        // Prefixes the configured name, so a stored value x gives remoteconfig_x.
        return "remoteconfig_" + PlistUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerSigKey");
    }

    public static String getServerHashKey() {
        return PlistUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerHashKey");
    }

    public static String getServerEncryptionKey() {
        return PlistUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKey");
    }

    public static String getServerEncryptionKeyVersion() {
        return PlistUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKeyVersion");
    }

    private static Map<String, ?> loadConfig() {
        // Double-checked locking on the volatile cache loads the asset once across threads; if
        // loading returns null, the check passes again and the next call retries.
        if (null == cache) {
            synchronized (RemoteConfig.class) {
                if ( null == cache) {
                    long start = System.currentTimeMillis();
                    cache = PlistLoader.loadFromAssets(AppContextProvider.getInstance().getContext().getAssets(), "9d4b749d32898add");
                    long end = System.currentTimeMillis();
                    long timeElapsed = end - start;
                    InsightLog.info("LibStorageUtils", "" + timeElapsed);
                }
            }
        }
        return cache;
    }
}
