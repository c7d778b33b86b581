/*
 * Gathers the storage handles that remote configuration uses: a persistent key-value store named
 * "framework_config", a memory store, and the event hub, all from HyperDataStore.
 */
package com.tormerio.commons.config;

import net.vallara.hyperdata.EventHub;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.hyperdata.MemoryStore;

import com.tormerio.app.utils.AppInfo;

/**
 * 远程配置所用的存储
 */
class ConfigStorage {
	/**
	 * The version code is appended once, when the class is initialized, so each app version gets
	 * its own file name; if no context exists yet, -1 is appended.
	 */
	static final String CONFIG_FILE_NAME = "c73df30d92c4d2ec" + AppInfo.getVersionCode() +".pa";

	// 判断存储的版本号是否与当前应用版本号不同
	static boolean isConfigVersionChanged(){
		// The key defaults to 0 when it was never written, so on a first run this is true for any
		// nonzero version code.
		return getFrameworkConfigStore().getLong("hs.commons.config.remote.file.url.version", 0L) != AppInfo.getVersionCode();
	}

	static EventHub getEventHub(){
		return HyperDataStore.getEventHub();
	}

	static KeyValueStore getFrameworkConfigStore(){
		return HyperDataStore.getStore("framework_config");
	}

	static MemoryStore getCommonStore(){
		return HyperDataStore.getMemoryStore();
	}

}
