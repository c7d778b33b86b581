/*
 * Static helpers for environment checks. Only the debuggable flag is cached, in a static set from
 * the first non-null context. The process name is read from /proc, with ActivityManager as a
 * fallback. The network and broadcast helpers catch exceptions and print them: the network check
 * then returns false, and a failed broadcast simply isn't sent.
 */
package net.vallara.autopilot.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    private static Boolean debuggable = null;

    /**
     * Returns t1 unless it is null, so two nulls give null.
     */
    public static <T> T firstNonNull(T t1, T t2) {
        return t1 == null ? t2 : t1;
    }

    /**
     * Chinese locales get region tags: zh_TW or zh_HK gives "zh-hk", and any other zh_ locale such
     * as zh_CN gives "zh-cn". Every other locale gives only its language, so en_US gives "en".
     */
    public static String getLocaleTag() {

        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }

        String localeStr = locale.toString();
        if (localeStr.contains("zh_")) {
            if (localeStr.contains("zh_TW") || localeStr.contains("zh_HK")) {
                return "zh-hk";
            }
            return "zh-cn";
        }

        return Locale.getDefault().getLanguage();
    }

    public static void sendBroadcastSafely(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Math.random is in [0, 1), so a probability of 1 or more always returns true, and 0.3 returns
     * true on about 30% of calls.
     */
    public static boolean isWithinProbability(float probability) {
        return Math.random() <= probability;
    }

    public static boolean isDebuggable(Context context) {
        // The first non-null context fixes the answer for the rest of the process. A null context
        // before that returns false and caches nothing.
        if (debuggable == null) {
            if (context == null) {
                return false;
            }

            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        return debuggable;
    }

    private static final String RULE_PREFIX = "rule-";

    /**
     * Null returns false. "rule-abc" matches and "Rule-abc" does not, since startsWith is
     * case-sensitive.
     */
    public static boolean isRuleKey(String key) {
        return key != null && key.startsWith(RULE_PREFIX);
    }

    public static String getFrameworkPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkinfo = cm.getActiveNetworkInfo();
                return networkinfo != null && networkinfo.isConnected();
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }
        }

        return false;
    }

    /**
     * An unknown process name counts as the main process. Otherwise only a name equal to the
     * package matches, so "pkg" is main and "pkg:push" is not.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        if (TextUtils.isEmpty(processName)) {
            return true;
        }

        return TextUtils.equals(processName, context.getPackageName());
    }

    private static String getProcessName(Context context) {
        String processName = null;
        try {
            File file = new File("/proc/" + Process.myPid() + "/" + "cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // cmdline ends the name with NUL bytes and has no newline. trim removes every
            // character up to the space character, so the trailing NULs go too.
            processName = reader.readLine().trim();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If /proc gave nothing, the running-process list is scanned for this pid. If that also
        // fails, the result stays null.
        if (TextUtils.isEmpty(processName)) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if(processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info:processes){
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            }

        }

        return processName;
    }

    private static ServiceConnection emptyServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
