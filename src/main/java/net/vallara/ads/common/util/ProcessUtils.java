/*
 * Process-level helpers that resolve the current process name, check for the main process, extract
 * a path from a file URL, and run code that may hit missing classes. After the first successful
 * lookup the process name is cached in a static field. The lookup reads /proc/<pid>/cmdline first
 * and falls back to ActivityManager's list of running processes. runSafely keeps a static set of
 * keys whose runnables failed to link, so those runnables are not run again.
 */
package net.vallara.ads.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProcessUtils {

    private static String fileProtocol = "file";
    private static String processName = "";
    // Keys whose runnable failed on a missing class or field; these are skipped afterwards
    private static Set<String> failedKeys = new HashSet<String>();

	public static String extractFilePath(String url) {
        try {
            URL mURL = new URL(url);
            String protocol = mURL.getProtocol();
            if (fileProtocol.equalsIgnoreCase(protocol)) {
                return mURL.getFile();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
            return null;
        }
    }

    /**
     * Only NoClassDefFoundError and NoSuchFieldError add the key to the skip set. Any other
     * Throwable is reported, and the same key runs again on its next call.
     */
    public static void runSafely(Runnable runnable, String key) {
        if (failedKeys.contains(key)) {
            return;
        }
        try {
            runnable.run();
        } catch (NoClassDefFoundError | NoSuchFieldError e) {
            failedKeys.add(key);
        } catch (Throwable e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }
    }

    /**
     * Compares against the package name, which is the main process's name by default. A null
     * process name compares unequal.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static String getProcessName(Context context) {

        // An empty string means the name is not yet resolved. A failed lookup stores null and is
        // therefore retried on the next call.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        String processName = null;

        try {
            // trim() strips the trailing NUL padding from cmdline, because it removes every
            // character at or below the space code.
            File mFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(mFile));
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }

        // This fallback runs only when the /proc read failed or gave an empty name, and it scans
        // the running processes for this pid.
        try {
            if (TextUtils.isEmpty(processName)) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcessList = manager.getRunningAppProcesses();
                if (runningProcessList != null) {
                    int pid = android.os.Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcessList) {
                        if (pid == processInfo.pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }

        // A null result is cached too, and the empty check above treats it as unresolved.
        ProcessUtils.processName = processName;
        return processName;
    }

}
