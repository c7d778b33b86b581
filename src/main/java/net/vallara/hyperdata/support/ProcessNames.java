/*
 * Finds the current process name by matching this process id against the running app processes
 * reported by ActivityManager.
 */
package net.vallara.hyperdata.support;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessNames {

    public static String getCurrentProcessName(Context c) {
        String currentProcessName = "";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        // Returns an empty string when the list is null or no entry has this pid.
        if (appProcesses == null) {
            return currentProcessName;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                currentProcessName = appProcess.processName;
            }
        }
        return currentProcessName;
    }
}
