package net.vallara.land.utils;

import android.content.Context;

import net.vallara.hyperdata.support.ProcessNames;

/**
 * The current process's name, and whether it is the app's main process.
 */
public class ProcessUtils {

    public static String getProcessName(Context context) {
        return ProcessNames.getCurrentProcessName(context);
    }

    /**
     * The main process is named after the package.
     */
    public static boolean checkMainProcess(Context context) {
        // A secondary process, for example one named "package:remote", gives false, and so does a
        // null name.
        return context.getPackageName().equals(getProcessName(context));
    }
}
