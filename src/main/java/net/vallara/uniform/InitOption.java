package net.vallara.uniform;

import android.content.Context;

import net.vallara.land.utils.ProcessUtils;

/**
 * The application's module switches, fixed once built. Every module is on; the main-process flag
 * tells whether the options were built in the app's main process.
 */
public class InitOption {
    /**
     * Final, so it is fixed at build time.
     */
    private final boolean mainProcess;

    private InitOption(boolean mainProcess) {
        this.mainProcess = mainProcess;
    }

    /**
     * Every switch below is a constant true; only the main-process flag can differ.
     */
    public boolean getEnableMultiProcess() {
        return true;
    }

    public boolean getEnableConfig() {
        return true;
    }

    public boolean getAutoStart() {
        return true;
    }

    public boolean getEnableAdvertising() {
        return true;
    }

    public boolean getEnablePush() {
        return true;
    }

    public boolean getEnableLocation() {
        return true;
    }

    public boolean getEnableLogging() {
        return true;
    }

    public boolean getEnableAnalytics() {
        return true;
    }

    public boolean getEnableCrashReport() {
        return true;
    }

    public boolean getMainProcessFlag() {
        return mainProcess;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public InitOption build() {
            // The process is checked when build runs, not when the flag is read later.
            return new InitOption(ProcessUtils.checkMainProcess(context));
        }
    }
}
