package net.vallara.uniform;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import net.vallara.land.launchinfo.LaunchInfo;
import net.vallara.land.launchinfo.LaunchInfoRegistry;
import net.vallara.land.utils.ProcessUtils;
import net.vallara.service.AcbService;
import net.vallara.uniform.support.AppBasicInfo;

/**
 * The application base: sets up the framework in attachBaseContext and starts its modules in
 * onCreate.
 */
public class HSApplication extends Application {
    public static boolean isDebugging;

    private static HSApplication instance;

    public static HSApplication getInstance() {
        return instance;
    }

    /**
     * The application context, from attachBaseContext on.
     */
    public static Context getContext() {
        return UniformManager.getInstance().getContext();
    }

    public static LaunchInfo getFirstLaunchInfo() {
        return LaunchInfoRegistry.getInstance().getFirstLaunchInfo();
    }

    public static String getInstallationUUID() {
        return AppBasicInfo.getInstallationId();
    }

    public boolean isMainProcess() {
        return ProcessUtils.checkMainProcess(this);
    }

    /**
     * The config asset the config store reads.
     */
    public String getConfigFileName() {
        // Debuggable builds read config-d.ya, all others config-r.ya.
        return isDebugging ? "config-d.ya" : "config-r.ya";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here, so getInstance works before onCreate.
        instance = this;
        // Taken from the debuggable flag before UniformManager.init runs.
        isDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Runs in every process of the app; the options record whether this one is the main
        // process.
        UniformManager.getInstance().init(this, null, new InitOption.Builder(this).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per process, so modules and the service start in each process,
        // modules first.
        UniformManager.getInstance().initModules();
        AcbService.initialize(this);
    }
}
