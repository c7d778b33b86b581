package com.tormerio.commons.config;

import android.app.Application;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.AppInfoDelegate;
import com.tormerio.app.utils.AppInfo;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperDataStore.ProcessMode;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/** Starts the framework on the test's application, with a downloaded config laid over the shipped one. */
public class TestConfig {

    public static Application start(String remoteConfig, boolean gdprAccepted) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        HyperDataStore.init(app, ProcessMode.SINGLE_PROCESS);
        // The first init provides the context that getCacheFile and the config storage use.
        AppContextProvider.getInstance().init(app, null, null);
        try (FileOutputStream out = new FileOutputStream(ConfigStore.getCacheFile(app))) {
            out.write(remoteConfig.getBytes(StandardCharsets.UTF_8));
        }
        ConfigStorage.getFrameworkConfigStore().putLong("hs.commons.config.remote.file.url.version", AppInfo.getVersionCode());
        // Answers every delegate call: booleans are false except isGdprAccepted when consent is
        // given, strings are "user-1", and numbers are zero.
        AppInfoDelegate user = (AppInfoDelegate) Proxy.newProxyInstance(AppInfoDelegate.class.getClassLoader(),
                new Class<?>[]{AppInfoDelegate.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return gdprAccepted && method.getName().equals("isGdprAccepted");
                    }
                    return type == String.class ? "user-1" : type == float.class ? 0f : type == long.class ? 0L : (Object) 0;
                });
        // Initialises again to hand over the user delegate once the config is in place.
        AppContextProvider.getInstance().init(app, null, user);
        return app;
    }
}
