package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.app.utils.AppInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A downloaded remote config, as the config store finds it on the next read.
 */
public class RemoteConfigFile {

    public static void lay(Context context, String json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(ConfigStore.getCacheFile(context))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The build's version code is stamped so that the store takes the file as this build's
        // download.
        ConfigStorage.getFrameworkConfigStore().putLong("hs.commons.config.remote.file.url.version", AppInfo.getVersionCode());
        // Reloads so that the file takes effect on the next read.
        ConfigStore.init(context);
    }
}
